/*
 * Writes and reads versioned-parcelable data in an Android Parcel as a run of fields, each headed
 * by a size int and an id int. Writing goes through setOutputField, then the value writers, then
 * closeField, which goes back and fills in the size. Reading scans headers with readField and
 * jumps to the data of the matching field. Sub-parcels share the same Parcel but get their own
 * window and their own field bookkeeping.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import androidx.versionedparcelable.VersionedParcel;

public class ParcelVersionedParcel extends VersionedParcel {
  public final Parcel     parcel;

  /**
   * Start of this parcel's window in the Parcel; reading begins here.
   */
  public final int        offset;
  /**
   * Exclusive bound at which readField stops scanning for headers.
   */
  public final int        end;
  /**
   * Maps each field id to the position of its size header, so closeField can return there.
   */
  public final SparseIntArray positionLookup = new SparseIntArray();
  /**
   * -1 means no field is open yet, so the first closeField call does nothing.
   */
  public       int        currentField = -1;
  /**
   * Position of the next header to inspect; it starts at offset and advances by the size of each
   * field scanned.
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
      // The size counts from the header start, so it includes the 8 header bytes: a field whose
      // header is at 100 and whose data ends at 120 stores 20.
      this.parcel.writeInt(currentPosition - fieldStart);
      this.parcel.setDataPosition(currentPosition);
    }
  }

  @Override
  public VersionedParcel createSubParcel() {
    Parcel source = this.parcel;
    // The child starts at the current position. Its end is this parcel's end while nothing has
    // been read, and otherwise the start of the next unscanned field.
    return new ParcelVersionedParcel(source, source.dataPosition(), this.nextRead == this.offset ? this.end : this.nextRead, this.prefix + "  ");
  }

  @Override
  public boolean readField(int fieldId) {
    int dataStart;

    // Each field starts with its size and its id; skip fields until the wanted id is found.
    while(true) {
      int position = this.nextRead;
      if (position >= this.end) {
        dataStart = -1;
        break;
      }

      this.parcel.setDataPosition(position);
      int size = this.parcel.readInt();
      int id = this.parcel.readInt();
      // nextRead moves past this field before the ids are compared, so the next readField call
      // resumes after it whether or not it matched.
      this.nextRead += size;
      if (id == fieldId) {
        dataStart = this.parcel.dataPosition();
        break;
      }
    }

    // False when no header before end carries fieldId.
    if (dataStart == -1) return false;

    this.parcel.setDataPosition(dataStart);
    return true;
  }

  @Override
  public void setOutputField(int fieldId) {
    this.closeField();
    this.currentField = fieldId;
    // Records where this field's header begins, before the header is written.
    this.positionLookup.put(fieldId, this.parcel.dataPosition());
    // Placeholder for the field size, filled in by closeField().
    this.parcel.writeInt(0);
    this.parcel.writeInt(fieldId);
  }

  // The values themselves go straight to the parcel.
  @Override protected void writeByteArray(byte[] b) { writeByteArray(b, 0, b == null ? 0 : b.length); }
  @Override protected void writeByteArray(byte[] b, int offset, int len) {
    // A null array is written as length -1, which readByteArray turns back into null; an empty
    // array is written as length 0.
    if (b == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(len);
      parcel.writeByteArray(b, offset, len);
    }
  }
  @Override protected void writeInt(int val) { parcel.writeInt(val); }
  @Override protected void writeLong(long val) { parcel.writeLong(val); }
  @Override protected void writeFloat(float val) { parcel.writeFloat(val); }
  @Override protected void writeDouble(double val) { parcel.writeDouble(val); }
  @Override protected void writeString(String val) { parcel.writeString(val); }
  @Override protected void writeStrongBinder(IBinder val) { parcel.writeStrongBinder(val); }
  @Override protected void writeParcelable(Parcelable p) { parcel.writeParcelable(p, 0); }
  /**
   * Booleans are stored as a full int, 1 or 0; readBoolean treats any non-zero value as true.
   */
  @Override protected void writeBoolean(boolean val) { parcel.writeInt(val ? 1 : 0); }
  @Override protected void writeStrongInterface(IInterface val) { parcel.writeStrongInterface(val); }
  @Override protected void writeBundle(Bundle val) { parcel.writeBundle(val); }
  @Override protected int readInt() { return parcel.readInt(); }
  @Override protected long readLong() { return parcel.readLong(); }
  @Override protected float readFloat() { return parcel.readFloat(); }
  @Override protected double readDouble() { return parcel.readDouble(); }
  @Override protected String readString() { return parcel.readString(); }
  @Override protected IBinder readStrongBinder() { return parcel.readStrongBinder(); }
  @Override protected byte[] readByteArray() {
    int len = parcel.readInt();
    if (len < 0) {
      return null;
    }
    byte[] bytes = new byte[len];
    parcel.readByteArray(bytes);
    return bytes;
  }
  @SuppressWarnings("unchecked")
  @Override protected <T extends Parcelable> T readParcelable() { return (T) parcel.readParcelable(getClass().getClassLoader()); }
  @Override protected Bundle readBundle() { return parcel.readBundle(getClass().getClassLoader()); }
  @Override protected boolean readBoolean() { return parcel.readInt() != 0; }
}
