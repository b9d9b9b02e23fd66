/*
 * Collects a set of picked images or videos, shows each one as a swipeable detail page with a
 * matching horizontal thumbnail strip, and sends them as attachments. onCreate opens the gallery
 * screen right away with request code 1000. Its result is merged into mSelectedItem by
 * updateWithOldValues, and updateView then rebuilds the pager fragments, the thumbnail adapter and
 * the "n(total)" title from that list. mSelectedItem, mPagerFragments and mCurrentPosition must
 * stay index-aligned, so every add or remove goes through updateView. Before going back to the
 * gallery or sending, updateBucketValues pulls edited captions back out of the detail pages.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.callator.android.R;
import com.belbelio.android.calls.ContactDetail;
import com.belbelio.android.ui.adapter.ImageBucketThumbAdapter;
import com.belbelio.android.ui.fragments.ImageBucketDetailFragment;
import com.belbelio.android.ui.fragments.ZalteriaGalleryFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.AttachmentSender;
import com.belbelio.android.util.FontManager;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageBucketActivity act as container for showing selected images
 * with sliding option and with an option to remove the current image.
 * A thumbnail list shows all the selected images from which
 * user can directly go to particular image.
 * Adding more images redirects to image gallery activity.
 * After getting result from image gallery it parse it and show here the
 * gallery images with all previous selected images.
 */
public class ImageBucketActivity extends BaseActivity implements ImageBucketThumbAdapter.OnBucketThumbClickListener, ImageBucketDetailFragment.OnChildActionListener, AttachmentSender.SendSuccessListener {

    public static final String INTENT_FOR_SEND_IMAGE = "intent_for_send_image";
    /**
     * Keys shared by getBundle and onCreate; both sides must use the same key, or the value falls
     * back to its default when read.
     */
    private static final String INTENT_CHAT_ID = "chat_id";
    private static final String INTENT_IS_VIDEO = "intent_is_video";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    private boolean mIsVideo = false;
    private boolean mForNewMsg = false;
    /**
     * -1 is the default when the extra is absent; the value is passed unchanged to the gallery and
     * to AttachmentSender.
     */
    private int mExpireTime = -1;
    private long mChatId;
    /**
     * Selected items in display order: index i is page i of the pager and thumbnail i of the
     * strip. It starts empty and is filled only from the gallery result.
     */
    private List<ContactDetail> mSelectedItem = new ArrayList<>();
    private ZalteriaTextView mTitleTextView;
    private ImageButton mCloseButton;
    private ImageButton mDeleteButton;
    private ImageFetcher mImageFetcher;
    private ViewPager mViewPager;
    /**
     * Holds one detail fragment per item of mSelectedItem, in the same order. updateView rebuilds
     * it from scratch, and FragmentAdapter and updateBucketValues read it by index.
     */
    private ArrayList<Fragment> mPagerFragments = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ImageBucketThumbAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Index of the page on screen, which the delete button removes; it stays -1 until a page has
     * been shown.
     */
    private int mCurrentPosition = -1;
    private ZalteriaButton mSendButton;
    private ArrayList<Participant> participants;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Without extras there is no chat context, so the screen closes before any view or fetcher
        // is set up.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
        } else {
            mChatId = bundle.getLong(INTENT_CHAT_ID, -1);
            mIsVideo = bundle.getBoolean(INTENT_IS_VIDEO, false);
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
            mExpireTime = bundle.getInt(INTENT_EXPIRE_TIME, -1);
            participants = (ArrayList) bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
            // A new-message request with neither a chat id nor participants is rejected here. When
            // this finishes, mImageFetcher stays null, which is why onDestroy checks it.
            if (mChatId == -1 && mForNewMsg && participants == null) {
                finish();
            } else {
                // The fetcher must exist before initRecycleView, because the thumbnail adapter
                // takes it in its constructor.
                mImageFetcher = new ImageFetcher(this, 100);
                ImageCache.ImageCacheParams cacheParams =
                        new ImageCache.ImageCacheParams(this, "voca");
                cacheParams.setMemCacheSizePercent(0.6F);
                mImageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
                mImageFetcher.setLoadingImage(R.drawable.empty_photo);
                setContentView(R.layout.image_bucket_activity);
                initRecycleView();
                // Opens the gallery with the still-empty selection; the pager and strip only get
                // content once onActivityResult delivers the picked items.
                getMoreImages();
                mViewPager = (ViewPager) findViewById(R.id.pager);
                mTitleTextView = (ZalteriaTextView) findViewById(R.id.title);
                mCloseButton = (ImageButton) findViewById(R.id.close_btn);
                mDeleteButton = (ImageButton) findViewById(R.id.delete_btn);
                mSendButton = (ZalteriaButton) findViewById(R.id.sendButton);
                mCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        forceFinish();
                    }
                });
                mSendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendImage();
                    }
                });
                mDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteSelectedItem(mCurrentPosition);
                    }
                });
                mTitleTextView.setTypeface(FontManager.getActionBarTypeface());
                FragmentManager fm = getSupportFragmentManager();
                FragmentAdapter adapter = new FragmentAdapter(fm);
                mViewPager.setAdapter(adapter);
                // Keeps one page on each side of the current one alive.
                mViewPager.setOffscreenPageLimit(1);
                mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    // Keeps the thumbnail strip and title in step with swipes: the thumb whose
                    // item type matches is highlighted and scrolled into view. Example: on page
                    // index 1 of 5 items, the title reads the caption-title string followed by "
                    // 2(5)".
                    @Override
                    public void onPageSelected(int i) {
                        mCurrentPosition = i;
                        ContactDetail bucket = mSelectedItem.get(i);
                        mAdapter.setSelection(bucket.type);
                        mLayoutManager.scrollToPosition(i);
                        mTitleTextView.setText(AppUtils.getAppString(R.string.ADDCAPTION_title)+" "+(i+1)+"("+mSelectedItem.size()+")");
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
            }
        }
    }

    /**
     * Sets up the horizontal thumbnail strip; it relies on mImageFetcher already being created.
     */
    private void initRecycleView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ImageBucketThumbAdapter(mImageFetcher, this, mIsVideo);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Replaces the selection with the gallery result and drops null entries. Each item takes the
     * caption of an earlier item with the same type, so captions changed in the detail pages survive a
     * round trip to the gallery.
     */
    private void updateWithOldValues(ArrayList<ContactDetail> list) {
        List<ContactDetail> newList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ContactDetail bucket = list.get(i);
            if (bucket != null) {
                for (int j = 0; j < mSelectedItem.size(); j++) {
                    ContactDetail oldBucket = mSelectedItem.get(j);
                    // Type acts as the identity of an item here, and the first earlier item with
                    // the same type supplies the caption. A new item with no match keeps its own
                    // caption.
                    if (bucket.type == oldBucket.type) {
                        bucket.caption = oldBucket.caption;
                        break;
                    }
                }
                newList.add(bucket);
            }
        }

        mSelectedItem.clear();
        mSelectedItem.addAll(newList);
        // Passing the size makes updateView land on the last item: with 3 items it shows index 2.
        updateView(mSelectedItem.size());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1000, the gallery launched by getMoreImages, is handled.
        switch (requestCode) {
            case 1000:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        ArrayList<ContactDetail> list = (ArrayList<ContactDetail>)
                                data.getSerializableExtra("selected_image_bundle_id");
                        // An OK result with no items leaves nothing to show, so the screen closes.
                        if (list == null || list.size() == 0) {
                            forceFinish();
                        } else {
                            updateWithOldValues(list);
                        }
                    }
                } else {
                    // A cancelled gallery closes the screen only when nothing was selected before,
                    // as on the first launch from onCreate; otherwise the current selection stays.
                    if (mSelectedItem == null || mSelectedItem.size() == 0) {
                        forceFinish();
                    }
                }
                break;
        }
    }

    /**
     * Removes the item; updateView then rebuilds the pages and moves to the page before the
     * removed one.
     */
    private void deleteSelectedItem(int currentPosition) {
        mSelectedItem.remove(currentPosition);
        updateView(currentPosition);
    }

    /**
     * Given an index, shows the page just before it, or the first page when that would be -1.
     * Example: deleting index 0 of 3 leaves 2 items and shows index 0; deleting index 2 of 3 shows
     * index 1.
     */
    private void updateView(int currentPosition) {
        // Fresh fragment instances are built from the current list, so no page keeps a stale item
        // or index.
        mPagerFragments.clear();
        fillWithFragments();
        mAdapter.setImageBucket(mSelectedItem);
        mViewPager.getAdapter().notifyDataSetChanged();
        // When a delete empties the list, the screen closes, so the lookups below never run on an
        // empty list.
        if (mSelectedItem.size() == 0) {
            forceFinish();
        } else {
            int position = currentPosition - 1;
            if (position == -1) {
                position = 0;
            }
            mCurrentPosition = position;
            mViewPager.setCurrentItem(position);
            mAdapter.setSelection(mSelectedItem.get(position).type);
            mLayoutManager.scrollToPosition(position);
            mTitleTextView.setText(AppUtils.getAppString(R.string.ADDCAPTION_title)+" "+(position+1)+"("+mSelectedItem.size()+")");
        }
    }

    private void fillWithFragments() {
        for (int i = 0; i < mSelectedItem.size(); i++) {
            // Each page receives its item and its position in the list.
            Fragment fragment = ImageBucketDetailFragment.getFragment(mSelectedItem.get(i), i, mIsVideo);
            mPagerFragments.add(fragment);
        }
    }

    private void getMoreImages() {
        //Open new Activity for adding new image
        Intent intent = new Intent(this, ZalteriaGalleryActivity.class);
        // Hands the current selection and the chat settings to the gallery; its answer comes back
        // in onActivityResult under request code 1000.
        intent.putExtras(ZalteriaGalleryFragment.getBundle((ArrayList) mSelectedItem, mChatId, mIsVideo, mExpireTime, mForNewMsg,participants));
        startActivityForResult(intent, 1000);
    }


    /**
     * Copies each detail page's updated caption back into its item when the types match. Relies on
     * mPagerFragments holding one page per item in the same order.
     */
    private void updateBucketValues() {
        List<ContactDetail> newlist = new ArrayList<>();
        for (int i = 0; i < mSelectedItem.size(); i++) {
            ContactDetail bucket = mSelectedItem.get(i);
            // Every page is an ImageBucketDetailFragment built by fillWithFragments, so the cast
            // holds while both lists stay aligned.
            ImageBucketDetailFragment fragment = (ImageBucketDetailFragment) mPagerFragments.get(i);
            ContactDetail addedBucket = fragment.getUpdatedImageBucket();
            // A null result or a page whose type no longer matches its item leaves the current
            // caption untouched.
            if (addedBucket != null && addedBucket.type == bucket.type) {
                bucket.caption = addedBucket.caption;
            }
            newlist.add(bucket);
        }
        mSelectedItem.clear();
        mSelectedItem.addAll(newlist);
    }

    /**
     * Closes with the stay-in / bottom-out animation. The close button, Back, an emptied
     * selection, an empty gallery result and a finished send all leave through here.
     */
    public void forceFinish() {
        finish();
        overridePendingTransition(R.anim.stay_in, R.anim.bottom_out);
    }

    @Override
    public void onThumbSelected(int pagePosition, int position) {
        // Jumps to the tapped thumbnail's page without animation; when the page changes,
        // onPageSelected updates the title and highlight.
        mViewPager.setCurrentItem(position, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the setExitTasksEarly(true) made in onPause.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fetcher is not created when the activity finishes early in onCreate
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves with the same animation as the close button; super is not called, so the
        // default Back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            forceFinish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item finishes without the exit animation, and every menu item is
        // reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void addMore() {
        // Captions must be saved first, because the gallery result rebuilds every page and
        // updateWithOldValues only copies captions held in mSelectedItem.
        updateBucketValues();
        getMoreImages();
    }

    @Override
    public void sendImage() {
        // Edited captions are copied in before sending. The progress dialog stays up until
        // onSendSuccess dismisses it and closes the screen.
        updateBucketValues();
        ProgressHelper.showProgress(this);
        AttachmentSender sender = new AttachmentSender(this,
                mChatId, mIsVideo,
                mExpireTime, mForNewMsg,
                participants, this);
        sender.sendAttachments((ArrayList) mSelectedItem);
    }

    @Override
    public void onSendSuccess() {
        ProgressHelper.dismissProgress();
        forceFinish();
    }

    /**
     * Builds the extras that onCreate expects. Participants may be null unless the chat id is -1
     * and forNewMsg is true.
     */
    public static Bundle getBundle(long chatId, boolean isVideo, int expiresAfter, boolean forNewMsg, ArrayList<Participant> participants) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_IS_VIDEO, isVideo);
        bundle.putInt(INTENT_EXPIRE_TIME, expiresAfter);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return bundle;
    }

    public class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mPagerFragments.get(position);
        }

        @Override
        public int getCount() {
            return mPagerFragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged drop and recreate
            // all pages, so a delete or a new gallery result actually shows up.
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
    }

}
