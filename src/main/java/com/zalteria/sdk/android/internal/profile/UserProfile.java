/*
 * Holds one user profile's fields as a Conversation and turns a new avatar or voice mail file into
 * stored, uploaded profile files. setAvatarUri starts a two-pass compression through
 * ImageCompressor. The source image is first compressed at full size, and that result is
 * compressed again into a thumbnail. Both outputs are then copied into the profile image and
 * thumbnail directories before the stored image path is updated and DownloadManager uploads them.
 * The voice mail branch copies the file into the voice mail directory, records its path and
 * uploads the copy.
 */
package com.zalteria.sdk.android.internal.profile;

import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.Conversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.a.media.FileUtils;
import com.zalteria.sdk.android.internal.main.DownloadManager;
import com.zalteria.sdk.android.internal.main.FileKinds;
import com.zalteria.sdk.android.internal.main.ProfileManager;
import com.zalteria.sdk.android.internal.main.chat.ContactImageQueueDao;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;

import java.io.File;
import java.util.UUID;

/**
 * Maps profile fields onto Conversation: getId is dbId.
 */
public class UserProfile implements Conversation {
	private static final String TAG = UserProfile.class.getSimpleName();
    private long dbId;
    private String profileId;
    /**
     * getAvatarUri returns this field, which only setProfileLocalImage writes; setAvatarUri does
     * not change it.
     */
    private Uri profileLocalImage;
    private String profileName;
    private String number;
    private String country;
    private String city;
    private String state;
    private Conversation.MuteMode availability;
    private Conversation.NotificationMode voiceMailSetting;
    private String voiceMailPath;
    private String expire;
    private boolean isActive;
    private boolean isSimProfile;

    @Override
    public long getId() {
        return dbId;
    }

    public void setDbId(long id) {
        this.dbId = id;
    }

    @Override
    public void setAvatarUri(Uri uri) {
        // Does not store the uri. It starts the asynchronous compress, copy and upload chain,
        // whose lasting result is the image path saved in ProfileStore.
        uploadFile(uri, FileKinds.FileKind.ProfileImage);
    }

    public void setAvailability(MuteMode availability) {
        this.availability = availability;
    }

    public void setVoiceMailSetting(NotificationMode voiceMailSetting) {
        this.voiceMailSetting = voiceMailSetting;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    public void setProfileLocalImage(Uri profileLocalImage) {
        this.profileLocalImage = profileLocalImage;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setSimProfile(boolean simProfile) {
        this.isSimProfile = simProfile;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean isSimProfile() {
        return isSimProfile;
    }

    @Override
    public String getProfileId() {
        return profileId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public Uri getAvatarUri() {
        return this.profileLocalImage;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setVoiceMailPath(String voiceMailPath) {
        this.voiceMailPath = voiceMailPath;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Returns every field on one line, with unset strings printed as null; dbId is not
        // included.
        String description = "";
        if (this != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Profile Name :").append(this.profileName);
            stringBuilder.append(" Number :").append(this.number);
            stringBuilder.append(" isActive :").append(this.isActive);
            stringBuilder.append(" isSimProfile :").append(this.isSimProfile);
            stringBuilder.append(" country :").append(this.country);
            stringBuilder.append(" city :").append(this.city);
            stringBuilder.append(" state :").append(this.state);
            stringBuilder.append(" profileId :").append(this.profileId);
            stringBuilder.append(" profileLocalImagePath :").append(
                    this.profileLocalImage);
            stringBuilder.append(" availability :").append(this.availability);
            stringBuilder.append(" voiceMailSetting :").append(
                    this.voiceMailSetting);
            stringBuilder.append(" voiceMailPath :").append(this.voiceMailPath);
            stringBuilder.append(" expire :").append(this.expire);
            description = stringBuilder.toString();
        }
        return description;
    }

    /**
     * Runs once with thumbnail false, then once more from its own callback with thumbnail true. On
     * the second pass, path is the full-size compressed file and filePath is the thumbnail, so
     * name ties both copies to one upload.
     */
    private void uploadCompressedImage(final long dbId,
                                       final String path, final String name,
                                       final boolean thumbnail, final String profileId) {
        ImageCompressor imageCompressor = new ImageCompressor(new ChatManager.CompressListener() {

            @Override
            public void onCompressFailed(int mId, int error, String errorMsg) {

            }

            @Override
            public void onCompressCompleted(int mId, String filePath) {
                // First pass done: the full-size output, not the original, is compressed into the
                // thumbnail.
                if (!thumbnail) {
                    uploadCompressedImage(dbId, filePath, name, true,
                            profileId);
                } else {
                    // If any of these is empty, the pass ends without copying and the temporary
                    // compressed files are left in place.
                    if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(name)
                            && !TextUtils.isEmpty(filePath)) {

                        String extension = AttachmentFiles
                                .getExtension(ZKMessage.ZKAttachmentType.IMAGE);
                        // The same file name is used for both copies, which go to different
                        // directories: the image dir for the image and the thumbnail dir for the
                        // thumbnail.
                        String fileName = name + extension;
                        String imagePath = copyProfileFile(
                                Uri.fromFile(new File(path)), fileName,
                                FileKinds.FileKind.ProfileImage);
                        String thumbPath = copyProfileFile(
                                Uri.fromFile(new File(filePath)), fileName,
                                FileKinds.FileKind.ProfileImageThumbnail);

                        // Both temporary outputs are deleted only after they have been copied; the
                        // original image the caller passed in is left untouched.
                        new File(path).delete();
                        new File(filePath).delete();

                        // The stored path points at the kept copy in the image directory, so later
                        // reads of the profile find that file.
                        ProfileStore.getInstance().updateProfileImagePath(
                                dbId, imagePath);
                        ContactImageQueueDao.getInstance().insert(profileId,
                                imagePath, System.currentTimeMillis(), 1, 1);
                        // The upload reads the copies in the profile directories, not the
                        // temporary files just deleted.
                        DownloadManager
                                .getInstance()
                                .uploadProfileImage(Uri.fromFile(new File(imagePath)),
                                        Uri.fromFile(new File(thumbPath)),
                                        name, profileId);

                    }
                }
            }
        }, path, thumbnail, 0);
        imageCompressor.compress();
    }

    private void uploadFile(Uri uri, FileKinds.FileKind fileKind) {
        String fileName = null;
        // Voice mail names take the form profileId_vm_millis. Every other kind gets a name-based
        // UUID of the current millisecond string, so two calls in the same millisecond get the
        // same name.
        if (fileKind == FileKinds.FileKind.ProfileVoiceMail) {
            fileName = getProfileId() + "_vm_" + System.currentTimeMillis();
        } else {
            fileName = String.valueOf(System.currentTimeMillis()).trim();
            UUID uuid = UUID.nameUUIDFromBytes(fileName.getBytes());
            fileName = uuid.toString().trim();
        }

        // Only ProfileImage and ProfileVoiceMail are handled; any other kind falls through and
        // does nothing.
        switch (fileKind) {
            case ProfileImage: {
                // The source file path is taken from the uri, and the UUID chosen above becomes
                // the base file name of both image copies.
                uploadCompressedImage(dbId, uri.getPath(), fileName,
                        false, getProfileId());
                break;
            }
            case ProfileVoiceMail: {
                // .wav is appended after the name is built, so both the stored file and the
                // uploaded name end with it.
                fileName = fileName + ".wav";
                // The source is copied before it is deleted, and both the field and ProfileStore
                // receive the copy's path.
                String fPath = copyProfileFile(uri, fileName, fileKind);
                voiceMailPath = fPath;
                ProfileStore.getInstance().updateVoiceMailPathById(dbId,
                        fPath);

                // The caller's file is removed once copied, and uri is then repointed so the
                // upload reads the copy.
                new File(uri.getPath()).delete();
                uri = Uri.fromFile(new File(fPath));
                DownloadManager.getInstance().uploadProfileFile(uri, fileName, fileKind);
                break;
            }
        }
    }

    /**
     * Picks the destination directory by kind: thumbnails go to the thumbnail dir, and unlisted
     * kinds fall back to the image dir. The directory is created if missing, and the absolute path
     * of the copy is returned.
     */
    private String copyProfileFile(Uri uri, String fileName,
                                   FileKinds.FileKind fileKind) {
        File source = new File(uri.getPath());
        File toDir = null;
        if (fileKind == FileKinds.FileKind.ProfileImage) {
            toDir = new File(ProfileManager.getInstance().getImageDir());
        } else if (fileKind == FileKinds.FileKind.ProfileImageThumbnail) {
            toDir = new File(ProfileManager.getInstance().getThumbnailDir());
        } else if (fileKind == FileKinds.FileKind.ProfileVoiceMail) {
            toDir = new File(ProfileManager.getInstance().getVoiceMailDir());
        } else {
            toDir = new File(ProfileManager.getInstance().getImageDir());
        }

        if (!toDir.exists()) {
            toDir.mkdirs();
        }
        File to = new File(toDir, fileName);
        FileUtils.copyFile(source, to);
        return to.getAbsolutePath();
    }
}
