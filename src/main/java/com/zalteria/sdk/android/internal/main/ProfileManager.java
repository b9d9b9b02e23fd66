/*
 * Syncs the user's profiles between the server and ProfileStore and keeps their avatar and voice
 * mail files on disk in step. fetchProfiles, uploadProfileImage and updateProfileField call
 * RestClient on a new thread and, on HTTP 200, pass the body to applyProfileJson, which writes
 * profiles to ProfileStore and queues missing files on DownloadManager. hasLocalFile and
 * deleteStaleFiles share one naming rule: a stored name splits on "_" into two or three parts, and
 * the first part is the prefix grouping the versions of one file. copyImagesToProfiles queues
 * copies of queued contact images into the thumbnail directory.
 */
package com.zalteria.sdk.android.internal.main;

import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.Conversation;
import com.zalteria.sdk.android.ConversationHolder;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.api.HttpClient.HttpResponse;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.api.response.RestClient;
import com.zalteria.sdk.android.internal.main.chat.ContactImageQueueDao;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;
import com.zalteria.sdk.android.internal.main.alert.sender.MissedCallNotifier;
import com.zalteria.sdk.android.internal.profile.FileTransferNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's profiles in sync with the server and manages their
 * image and voice mail files.
 */
public class ProfileManager implements ConversationHolder {
    private static final String TAG = ProfileManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; every method reaches the directories through this shared
     * instance.
     */
    private static volatile ProfileManager instance;

    private ProfileManager() {}

    /**
     * Deletes the older versions of a profile file once fixedFileName is the current one. Every
     * file in the matching directory whose name starts with the first "_" part but is not
     * fixedFileName is removed. Image names are compared without their extension, voice mail names
     * as they are, and case is ignored. For example, fixedFileName "abc_3" removes "abc_1.jpg" and
     * "abc_2.jpg" and keeps "abc_3.jpg".
     */
    private void deleteStaleFiles(String fixedFileName,
            FileKinds.FileKind fileType) {
        if (TextUtils.isEmpty(fixedFileName)) {
            return;
        }

        String[] nameTokens = fixedFileName.split("_");
        // Names without an underscore, or with more than two, do nothing: "abc" splits into one
        // part and "a_b_c_d" into four.
        if (nameTokens == null || !(nameTokens.length == 2
                || nameTokens.length == 3)) {
            return;
        }

        String imageFileName = nameTokens[0];
        String imageDirectory = null;
        // Kinds other than ProfileImage and ProfileVoiceMail fall back to the image directory.
        if (fileType == FileKinds.FileKind.ProfileImage) {
            imageDirectory = getInstance().getImageDir();
        } else if (fileType == FileKinds.FileKind.ProfileVoiceMail) {
            imageDirectory = getInstance().getVoiceMailDir();
        } else {
            imageDirectory = getInstance().getImageDir();
        }
        File dir = new File(imageDirectory);
        if (dir != null) {
            File files[] = dir.listFiles();
            // listFiles gives null when the directory is missing or unreadable, and then nothing
            // is deleted.
            if (files == null) {
                return;
            }

            for (File file : files) {
                // The .nomedia marker in the directory is skipped so it is never deleted.
                if (file.getName().equalsIgnoreCase(".nomedia")) {
                    continue;
                }

                if (file.getName().startsWith(imageFileName)) {
                    String fileName = file.getName();
                    if (fileType == FileKinds.FileKind.ProfileVoiceMail) {
                        if (!fileName.equalsIgnoreCase(fixedFileName)) {
                            file.delete();
                        }
                    } else {
                        int index = fileName.lastIndexOf(".");
                        // Only an extension after the first character is stripped, so a name that
                        // starts with a dot is compared whole.
                        if (index > 0) {
                            fileName = fileName.substring(0, index);
                        }

                        if (!fileName.equalsIgnoreCase(fixedFileName)) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a "profiles" object keyed by profile id to the local store. It inserts or updates
     * each entry and queues downloads for avatar and voice mail files not yet on disk. When
     * removeUnupdated is false it deletes local profiles missing from the response. Finally it
     * deletes profiles with an empty or repeated profile id.
     */
    private void applyProfileJson(String jsonString,
            boolean removeUnupdated) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            if (jsonObject == null) {
                return;
            }

            JSONObject profilesObject = jsonObject.optJSONObject("profiles");
            if (profilesObject == null) {
                return;
            }
            Iterator<String> keys = profilesObject.keys();

            String imageDirectory = getInstance().getImageDir();
            String voiceMailDirectory = getInstance().getVoiceMailDir();

            // Starts as every local profile id. Each id that comes back with a phone number is
            // removed, so what is left afterwards are the profiles the response no longer has.
            ArrayList<String> profileIds = ProfileStore.getInstance()
                    .getAllProfileIds();
            while (keys.hasNext()) {
                String profileId = keys.next();
                if (profileId == null) {
                    continue;
                }
                // A failure inside one entry only abandons that entry; the loop goes on with the
                // next key, and the id stays out of profileIds if it was already removed.
                try {
                    Conversation conversation = ProfileStore.getInstance()
                            .findById(profileId);
                    JSONObject profileObject = profilesObject
                            .optJSONObject(profileId);
                    String phoneNumber = profileObject
                            .optString("phone_number");
                    // Entries with no phone number are skipped before their id is removed from
                    // profileIds, so they count as missing and may be deleted below.
                    if (TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }

                    // Dont delete the profile as it is updated
                    profileIds.remove(profileId);

                    String countryName = profileObject.optString("country");

                    int isAvailable = profileObject.optInt("available");
                    String locationCity = profileObject.optString("city");
                    String locationState = profileObject
                            .optString("state");
                    String expiryDate = profileObject.optString("expiry");
                    String displayName = profileObject.optString("name");

                    String avatarFilePath = profileObject
                            .optString("avatar");
                    String voiceFilePath = profileObject
                            .optString("vm_path");

                    int voiceMailStatus = profileObject
                            .optInt("voice_mail", 0);
                    int numberDurationID = profileObject
                            .optInt("durationID", -1);
                    boolean isPrincipal = profileObject
                            .optBoolean("principal", false);
                    boolean isVoLTE = true;
                    // isVoLTE is true only when durationID is absent or -1; any other value, such
                    // as 5, makes it false.
                    if (numberDurationID == -1) {
                        isVoLTE = true;
                    } else {
                        isVoLTE = false;
                    }

                    if (conversation == null) {
                        ProfileStore.getInstance().insertProfileDetailed(
                                profileId, phoneNumber, displayName, countryName,
                                locationState, locationCity, expiryDate,
                                isPrincipal, isVoLTE, voiceMailStatus);
                        // A new profile is read back after insertion so that conversation refers
                        // to the stored row when its file paths are set below.
                        conversation = ProfileStore.getInstance().fetchById(
                                profileId);
                    } else {
                        ProfileStore.getInstance().updateProfile(conversation,
                                displayName, countryName, locationState,
                                locationCity, expiryDate, isVoLTE,
                                voiceMailStatus, isAvailable, phoneNumber);
                    }

                    String imageFileName = null;
                    String imagePath = null;
                    if (!TextUtils.isEmpty(avatarFilePath)) {
                        // An avatar not yet on disk is marked as not downloaded and queued for
                        // download under the profile id. One already on disk has its stored path
                        // set, built as image directory + avatar name + image extension with no
                        // separator added.
                        if (!hasLocalFile(avatarFilePath,
                                FileKinds.FileKind.ProfileImage)) {
                            ProfileStore
                                    .getInstance()
                                    .updateProfileImageDownloaded(
                                            profileId,
                                            0);
                            DownloadManager.getInstance().enqueue(profileId,
                                    imageDirectory,
                                    avatarFilePath,
                                    ZKMessage.ZKAttachmentType.IMAGE,
                                    FileKinds.FileKind.ProfileImage);
                        } else if (conversation != null) {
                            imageFileName = avatarFilePath
                                    + AttachmentFiles
                                            .getExtension(ZKMessage.ZKAttachmentType.IMAGE);
                            imagePath = imageDirectory + imageFileName;
                            ProfileStore
                                    .getInstance()
                                    .updateProfileImagePath(
                                            conversation.getId(),
                                            imagePath);
                        }
                    }

                    String voiceMailFileName = null;
                    String voiceMailPath = null;
                    // Voice mail files are handled only when the voice_mail status is 2. A missing
                    // file is queued under its own file name rather than the profile id. A present
                    // one is stored as directory + name with no extension added, matching the
                    // exact-name test in hasLocalFile.
                    if (!TextUtils.isEmpty(voiceFilePath)
                            && voiceMailStatus == 2) {
                        if (!hasLocalFile(voiceFilePath,
                                FileKinds.FileKind.ProfileVoiceMail)) {
                            DownloadManager.getInstance().enqueue(voiceFilePath,
                                    voiceMailDirectory,
                                    voiceFilePath,
                                    ZKMessage.ZKAttachmentType.AUDIO,
                                    FileKinds.FileKind.ProfileVoiceMail);
                        } else if (conversation != null) {
                            voiceMailFileName = voiceFilePath;
                            voiceMailPath = voiceMailDirectory
                                    + voiceMailFileName;
                            ProfileStore
                                    .getInstance()
                                    .updateVoiceMailPathById(
                                            conversation.getId(),
                                            voiceMailPath);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            // Some profiles are not in response. That means they are
            // deleted now. delete them
            if (profileIds != null) {
                // Empty ids and the id "principal", in any letter case, are never deleted by this
                // pass.
                if (profileIds.size() > 0 && !removeUnupdated) {
                    for (int profileIndex = 0; profileIndex < profileIds
                            .size(); profileIndex++) {
                        String profileId = profileIds.get(profileIndex);
                        if (!TextUtils.isEmpty(profileId)
                                && !"principal"
                                        .equalsIgnoreCase(profileId)) {
                            ProfileStore.getInstance().deleteProfile(
                                    profileId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON ends the method here, so neither the duplicate cleanup nor cancelAll
            // below runs.
            return;
        }

        // Keeps the first profile per profile id in getAllProfiles order. Later duplicates and
        // profiles with an empty id are deleted.
        ArrayList<Conversation> conversations = ProfileStore.getInstance()
                .getAllProfiles();
        if (conversations != null) {
            HashMap<String, Conversation> profilesById = new HashMap<String, Conversation>();
            for (int conversationIndex = 0; conversationIndex < conversations
                    .size(); conversationIndex++) {
                Conversation conversation = conversations
                        .get(conversationIndex);
                if (conversation != null) {
                    String profileId = conversation.getProfileId();
                    if (TextUtils.isEmpty(profileId)) {
                        ProfileStore.getInstance().deleteProfile(
                                conversation.getId());
                    } else if (profilesById
                            .containsKey(profileId)) {
                        ProfileStore.getInstance().deleteProfile(
                                conversation.getId());
                    } else {
                        profilesById.put(profileId,
                                conversation);
                    }
                }
            }
        }

        // Reached only when the response held a "profiles" object; the earlier returns skip it.
        FileTransferNotifier.getInstance().cancelAll();
    }

    /**
     * Tells whether the current version of a profile file is already on disk, by the same naming
     * rule as deleteStaleFiles. A file in the kind's directory must start with the first "_" part
     * and equal fixedFileName, ignoring case, after its extension is removed for images or as it
     * is for voice mail. For example, "abc_2" is found by "abc_2.jpg" but not by "abc_1.jpg". Only
     * ProfileImage and ProfileVoiceMail select a directory; there is no image fallback here.
     */
    private boolean hasLocalFile(String fixedFileName, FileKinds.FileKind fileType) {
        if (TextUtils.isEmpty(fixedFileName)) {
            return false;
        }

        String[] nameTokens = fixedFileName.split("_");
        if (nameTokens == null || !(nameTokens.length == 2
                || nameTokens.length == 3)) {
            // Names that do not split into two or three "_" parts are treated as not present,
            // which for an avatar leads to a download being queued.
            return false;
        }

        String imageFileName = nameTokens[0];
        String imageDirectory = null;
        if (fileType == FileKinds.FileKind.ProfileImage) {
            imageDirectory = getInstance().getImageDir();
        } else if (fileType == FileKinds.FileKind.ProfileVoiceMail) {
            imageDirectory = getInstance().getVoiceMailDir();
        }
        File dir = new File(imageDirectory);
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files == null)
                return false;

            // The scan does not stop at the first match; result just stays true once set.
            boolean result = false;
            for (File file : files) {
                if (file.getName().equalsIgnoreCase(".nomedia")) {
                    continue;
                }
                if (file.getName().startsWith(imageFileName)) {
                    String fileName = file.getName();
                    if (fileType == FileKinds.FileKind.ProfileVoiceMail) {
                        if (fileName.equalsIgnoreCase(fixedFileName)) {
                            result = true;
                        }
                    } else {
                        int index = fileName.lastIndexOf(".");
                        if (index > 0) {
                            fileName = fileName.substring(0, index);
                        }
                        if (fileName.equalsIgnoreCase(fixedFileName)) {
                            result = true;
                        }
                    }
                }
            }
            return result;
        }
        return false;

    }

    /**
     * Creates the shared instance on first use and returns the same one afterwards.
     */
    public static ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }

        return instance;
    }

    /**
     * Delegates to ProfileStore.findActiveProfile; nothing is cached here.
     */
    @Override
    public Conversation getActiveProfile() {
        return ProfileStore.getInstance()
                .findActiveProfile();
    }

    /**
     * Does nothing unless all three arguments are non-empty. On a background thread it sends the
     * new avatar and thumbnail, and on HTTP 200 it applies the returned profiles without pruning
     * absent ones, then marks the image as downloaded. A null or non-200 response is dropped
     * without notice.
     */
    public void uploadProfileImage(final String profileId,
            final String avatarPath, final String thumbnailPath) {
        if (!TextUtils.isEmpty(profileId) && !TextUtils.isEmpty(avatarPath)
                && !TextUtils.isEmpty(thumbnailPath)) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpResponse httpResponse = RestClient
                            .updateProfile(profileId, avatarPath, thumbnailPath);
                    if (httpResponse != null) {
                        if (httpResponse.statusCode == 200) {
                            applyProfileJson(httpResponse.body, true);
                            ProfileStore
                                    .getInstance()
                                    .updateProfileImageDownloaded(
                                            profileId,
                                            1);
                        }
                    }
                }
            }, "update_profile_image");
            thread.start();
        }
    }

    /**
     * On a background thread named "update_profile", fetches the user info and, on HTTP 200,
     * applies it with pruning, so local profiles missing from it are deleted. When sync is true,
     * the AccountManager2 caches are cleared and missed calls are synced after any 200 response,
     * even one with an empty body.
     */
    public void fetchProfiles(final boolean sync) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse httpResponse = RestClient.getUserInfo();
                if (httpResponse != null) {
                    if (httpResponse.statusCode == 200) {
                        String response = httpResponse.body;
                        if (!TextUtils.isEmpty(response)) {
                            applyProfileJson(response, false);
                        }
                        if (sync) {
                            AccountManager2.getInstance().clearCaches();
                            MissedCallNotifier.getInstance()
                                    .syncMissedCalls();
                        }
                    }
                }
            }
        }, "update_profile");
        thread.start();
    }

    /**
     * Plain refresh, without the cache clear and missed call sync that syncProfiles adds.
     */
    @Override
    public void refresh() {
        fetchProfiles(false);
    }

    /**
     * Does nothing unless profileId, key and value are all non-empty. After a 200 reply the
     * profiles are applied without pruning. For key "avatar" the image is marked downloaded and
     * older image versions sharing value's prefix are deleted; for "vm_path" older voice mail
     * versions are deleted; other keys get no file cleanup. For example, value "abc_3" keeps
     * "abc_3.jpg" and deletes "abc_2.jpg".
     */
    public void updateProfileField(final String profileId, final String key,
            final String value) {
        if (!TextUtils.isEmpty(profileId) && !TextUtils.isEmpty(key)
                && !TextUtils.isEmpty(value)) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpResponse httpResponse = RestClient
                            .updateUserField(profileId, key, value);
                    if (httpResponse != null) {
                        if (httpResponse.statusCode == 200) {
                            applyProfileJson(httpResponse.body, true);
                            if ("avatar".equalsIgnoreCase(key)) {
                                ProfileStore
                                        .getInstance()
                                        .updateProfileImageDownloaded(
                                                profileId,
                                                1);
                                deleteStaleFiles(value,
                                        FileKinds.FileKind.ProfileImage);
                            } else if ("vm_path".equalsIgnoreCase(key)) {
                                deleteStaleFiles(value,
                                        FileKinds.FileKind.ProfileVoiceMail);
                            }
                        }
                    }
                }
            }, "update_profile");
            thread.start();
        }
    }

    public String getImageDir() {
        return AppStorage.getProfileImagesDir();
    }

    public String getThumbnailDir() {
        return AppStorage.getProfileThumbnailDir();
    }

    public String getVoiceMailDir() {
        return AppStorage.getProfileVoiceMailDir();
    }

    /**
     * Returns AppStorage.getVoiceMailDir, a different directory call from the profile voice mail
     * one used by getVoiceMailDir.
     */
    public String getCacheDir() {
        return AppStorage.getVoiceMailDir();
    }

    /**
     * Same request as refresh, plus the cache clear and missed call sync on success.
     */
    public void syncProfiles() {
        fetchProfiles(true);
    }

    /**
     * Takes every image queue item of type 1 and queues a copy of its file into the thumbnail
     * directory. The copy is named by the file's base name plus the image extension and tagged
     * with the item's phone number. For example, imageUrl "/d/abc_2.jpg" gives the fixed name
     * "abc_2". Each imageUrl must be non-null with at least four characters after its last "/", or
     * substring throws.
     */
    public void copyImagesToProfiles() {
        ArrayList<ContactImageQueueDao.ImageQueueItem> imageQueueItems = ContactImageQueueDao
                .getInstance().getQueuedByType(1);
        if (imageQueueItems != null) {
            for (ContactImageQueueDao.ImageQueueItem imageQueueItem : imageQueueItems) {
                String imagePath = imageQueueItem.imageUrl;
                // file name without directory and without its 4-character extension
                String fixedName = imagePath.substring(
                        imagePath.lastIndexOf("/") + 1, imagePath.length() - 4);
                String fileExtension = AttachmentFiles
                        .getExtension(ZKMessage.ZKAttachmentType.IMAGE);
                DownloadManager.getInstance().enqueueCopy(
                        Uri.fromFile(new File(imagePath)),
                        Uri.fromFile(new File(ProfileManager
                                .getInstance().getThumbnailDir(), fixedName
                                + fileExtension)),
                        fixedName, imageQueueItem.phoneNumber);
            }
        }
    }

}
