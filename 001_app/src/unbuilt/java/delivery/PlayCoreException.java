/*
 * An ApiException whose Status message is built from an error code and an error type. Type 1 looks
 * the code up in the install error tables, and any other type uses the asset pack tables. The text
 * is formatted with the default locale.
 */
package delivery;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import installerrors.InstallErrorTexts;
import packerrors.PackErrorTexts;

import java.util.Locale;

public final class PlayCoreException extends ApiException {

    public PlayCoreException(Status status) {
        super(status);
    }

    public PlayCoreException(int errorCode, int errorType) {
        super(new Status(errorCode, describe(errorType, errorCode)));
        // describe runs inside the super call, so the Status is built before this check. A zero
        // code still ends in IllegalArgumentException.
        if (errorCode == 0) {
            throw new IllegalArgumentException("errorCode should not be 0.");
        }
    }

    // Type 1 describes an install error, any other type an asset pack download error.
    private static String describe(int errorType, int errorCode) {
        String errorMessage, errorLink;
        Locale locale = Locale.getDefault();
        // Boxed once, so the same Integer serves as the map key and as the %d argument.
        Integer code = errorCode;
        switch (errorType) {
            case 1:
                // Needs both a message and a code name. If either is missing, the text part is
                // empty; for example, a code 7 with no entries gives "Install Error(7): ".
                errorMessage =
                        (InstallErrorTexts.messages.containsKey(code) && InstallErrorTexts.codeNames.containsKey(code))
                                ? (String) InstallErrorTexts.messages.get(code)
                                        + " (https://developer.android.com/reference/com/google/android/play/core/install/model/InstallErrorCode#"
                                        + (String) InstallErrorTexts.codeNames.get(code) + ")"
                                : "";
                errorLink = "Install Error(%d): %s";
                break;
            default:
                errorMessage =
                        PackErrorTexts.messages.containsKey(code)
                                ? (String) PackErrorTexts.messages.get(code)
                                        + " (https://developer.android.com/reference/com/google/android/play/core/assetpacks/model/AssetPackErrorCode.html#"
                                        + (String) PackErrorTexts.codeNames.get(code) + ")"
                                : "";
                errorLink = "Asset Pack Download Error(%d): %s";
                break;
        }
        // For example, type 2 with code 5 and no table entry gives "Asset Pack Download Error(5):
        // ".
        return String.format(locale, errorLink, code, errorMessage);
    }
}
