package com.zalteria.sdk.android.internal.main;

/**
 * What a profile, avatar or voice mail transfer carries. DownloadManager picks the remote folder,
 * the local file name and the follow-up store update by kind.
 */
public final class FileKinds {

    private FileKinds() {
    }

    public enum FileKind {
        /** The full-size image of one of the user's profiles. */
        ProfileImage,
        /** The thumbnail of one of the user's profile images. */
        ProfileImageThumbnail,
        /** The greeting recorded for one of the user's profiles. */
        ProfileVoiceMail,
        /** A voice mail left for the user, shown in a voice mail chat. */
        VoiceMail,
        /** The full-size avatar of a contact. */
        ContactImage,
        /** The thumbnail avatar of a contact. */
        ContactImageThumbnail
    }
}
