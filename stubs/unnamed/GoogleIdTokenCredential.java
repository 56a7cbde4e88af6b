/*
 * Stand-in for Google ID's token credential, part of the device's Google sign-in, which is not
 * rebuilt here (see CredentialManager.kt): the fields that sign-in reads out of the credential.
 */
package unnamed;

import android.net.Uri;

public final class GoogleIdTokenCredential {
    public final String id;
    public final String idToken;
    public final String displayName;
    public final String familyName;
    public final String givenName;
    public final Uri profilePictureUri;
    public final String phoneNumber;

    public GoogleIdTokenCredential(String id, String idToken, String displayName, String familyName, String givenName,
                                   Uri profilePictureUri, String phoneNumber) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.familyName = familyName;
        this.givenName = givenName;
        this.profilePictureUri = profilePictureUri;
        this.phoneNumber = phoneNumber;
    }
}
