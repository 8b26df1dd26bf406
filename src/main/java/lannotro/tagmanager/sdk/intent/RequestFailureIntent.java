package lannotro.tagmanager.sdk.intent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import lannotro.tagmanager.sdk.TagConstants;
import lannotro.tagmanager.sdk.TagErrorCode;

/**
 * The RequestFailureIntent class inherits from {@link android.content.Intent}. It reports
 * a failed request.
 */
public class RequestFailureIntent extends Intent {
  /**
   * Constructor to create intent for request failure response
   *
   * @param errorCode the error code of the failure
   */
  public RequestFailureIntent(TagErrorCode errorCode) {
    // This action string marks a failed request. The reason goes in the errorCode extra.
    setAction(TagConstants.Intent.REQUEST_FAILURE);
    putExtra("errorCode", errorCode);
  }

  /**
   * Every unparcelled copy keeps the error code that was written.
   */
  public static final Parcelable.Creator<RequestFailureIntent> CREATOR = new Parcelable.Creator<RequestFailureIntent>() {
    @Override
    public RequestFailureIntent createFromParcel(Parcel source) {
      // readFromParcel restores the action and the errorCode extra that were written.
      RequestFailureIntent intent = new RequestFailureIntent(TagErrorCode.UNEXPECTED_ERROR);
      intent.readFromParcel(source);
      return intent;
    }

    @Override
    public RequestFailureIntent[] newArray(int size) {
      // Only allocates the array, so its entries start as null.
      return new RequestFailureIntent[size];
    }
  };
}
