package app.ui;

import android.os.Bundle;
import android.os.Message;
import android.widget.SeekBar;

import com.solretra.businessaviationsip.GogoApplication;
import com.solretra.businessaviationsip.InCallActivity;
import com.solretra.gogosiplibrary.service.SipService;

public class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

  public VolumeSeekListener(InCallActivity activity) {
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Volume changes need a running SipService; without one this throws instead of dropping the
    // change.
    SipService service = GogoApplication.instance.getSipService();
    if (service == null) {
      throw new NullPointerException();
    }
    Message message = Message.obtain();
    // Message code 34 is what the service handler reads as a volume change, with the value under
    // "volume".
    message.what = 34;
    Bundle bundle = new Bundle();
    // Maps progress 0..100 onto a volume of 1..16.
    bundle.putFloat("volume", progress / 100.0F * 15.0F + 1.0F);
    message.setData(bundle);
    service.handler.sendMessage(message);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
