package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.versionedparcelable.VersionedParcel;

import app.util.StringUtils;

/**
 * Field layout written here: an int size (counted from the size word itself), the int field id,
 * then the field's data; readField relies on the same layout.
 */
public class ParcelVersionedParcel extends VersionedParcel {
  public final Parcel     parcel;

  public final int        offset;
  public final int        end;
  public final SparseIntArray positionLookup = new SparseIntArray();
  /**
   * Id of the field being written; -1 means no field is open, so closeField does nothing.
   */
  public       int        currentField = -1;
  /**
   * Absolute parcel position of the next field header to read; starts at offset.
   */
  public       int        nextRead = 0;
  public final String prefix;

  public ParcelVersionedParcel(Parcel parcel, int offset, int end, String prefix) {
    this.parcel = parcel;
    this.offset = offset;
    this.end = end;
    this.nextRead = offset;
    this.prefix = prefix;
  }

  @Override
  public void closeField() {
    int field = this.currentField;
    if (field >= 0) {
      // Go back to the field header and fill in the size of the written field.
      int fieldStart = this.positionLookup.get(field);
      int currentPosition = this.parcel.dataPosition();
      this.parcel.setDataPosition(fieldStart);
      this.parcel.writeInt(currentPosition - fieldStart);
      this.parcel.setDataPosition(currentPosition);
    }
  }

  @Override
  public VersionedParcel createSubParcel() {
    Parcel source = this.parcel;
    // The sub-parcel starts at the current position and reads up to the end of the current field,
    // or to this parcel's end if no field has been read yet.
    return new ParcelVersionedParcel(source, source.dataPosition(), this.nextRead == this.offset ? this.end : this.nextRead, StringUtils.appendBoth(new StringBuilder(), this.prefix, "  "));
  }

  @Override
  public boolean readField(int fieldId) {
    int fp;

    // Each field starts with its size and its id; skip fields until the wanted id is found.
    while(true) {
      // A header at or past end means the id was not found.
      int position = this.nextRead;
      if (position >= this.end) {
        fp = -1;
        break;
      }

      this.parcel.setDataPosition(position);
      int fs = this.parcel.readInt();
      int fc = this.parcel.readInt();
      // The size includes the header, so this lands on the next field's header whatever was read.
      this.nextRead += fs;
      if (fc == fieldId) {
        fp = this.parcel.dataPosition();
        break;
      }
    }

    if (fp == -1) return false;

    this.parcel.setDataPosition(fp);
    return true;
  }

  @Override
  public void setOutputField(int fieldId) {
    this.closeField();
    this.currentField = fieldId;
    // Remembers where the size word goes so closeField can patch it once the data is written.
    this.positionLookup.put(fieldId, this.parcel.dataPosition());
    // Placeholder for the field size, filled in by closeField().
    this.parcel.writeInt(0);
    this.parcel.writeInt(fieldId);
  }
}
