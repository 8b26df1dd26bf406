/*
 * Signals a successful request with the REQUEST_SUCCESS action and no extras. The nested CREATOR
 * lets the platform rebuild it as this subclass and allocate arrays of it.
 */
package lannotro.tagmanager.sdk.intent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import lannotro.tagmanager.sdk.TagConstants;

/**
 * The RequestSuccessIntent class inherits from {@link android.content.Intent}.
 */
public class RequestSuccessIntent extends Intent {
  /**
   * Constructor to create intent for request success response
   */
  public RequestSuccessIntent() {
    // The action alone marks success; unlike RequestFailureIntent, nothing else is attached.
    setAction(TagConstants.Intent.REQUEST_SUCCESS);
  }

  public static final Parcelable.Creator<RequestSuccessIntent> CREATOR = new Parcelable.Creator<RequestSuccessIntent>() {
    @Override
    public RequestSuccessIntent createFromParcel(Parcel source) {
      return new RequestSuccessIntent();
    }

    @Override
    public RequestSuccessIntent[] newArray(int size) {
      return new RequestSuccessIntent[size];
    }
  };
}
