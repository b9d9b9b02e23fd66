/*
 * Shows a searchable list of calling prices by location for one currency, with the available
 * amount passed to the list adapter. onAttach reads the amount and currency from the arguments and
 * builds the adapter. onCreateView wires the list, a search field whose text filters the adapter,
 * and a cancel button that slides out and clears the search. Each onResume loads data on a new
 * background thread: cached prices go to the adapter first, then a fetch whose success reloads the
 * top-country counts. Adapter and progress-view updates are posted with runOnUiThread.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.stickylist.ZalteriaHeadersListView;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.adapter.CreditDetailListAdapter;
import com.belbelio.android.util.AppUtils;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.internal.innerapi.StorageApi;

import java.util.ArrayList;

public class CreditDetailFragment extends BaseFragment
{

  public static final String INTENT_DATA_AVAILABLE_AMOUNT = "INTENT_DATA_AVAILABLE_AMOUNT";
  public static final String INTENT_DATA_CURRENCY_CODE = "INTENT_DATA_CURRENCY_CODE";
  public static final String INTENT_DATA_TITLE = "INTENT_DATA_TITLE";

  private ZalteriaHeadersListView mZalteriaHeadersListView;
  private CreditDetailListAdapter mCreditDetailListAdapter;
  /**
   * Stays 0 when no arguments are given.
   */
  private float mAvailableAmount = 0.0f;
  private TextView mViewStubProgress, mViewStubText;
  private View mListGrayed;
  /**
   * Starts empty; getData replaces it on a background thread, and the UI-thread runnable in
   * getTopCountries reads it.
   */
  private ArrayList<Location> mPrices = new ArrayList<>();
  private EditText searchText;

  /**
   * Bundle.getString returns null for a missing key, so this can become null when arguments exist
   * but lack the currency.
   */
  private String mCurrencyCode = "";

  @Override public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    Bundle extras = getArguments();
    if (extras != null)
    {
      mAvailableAmount = extras.getFloat(INTENT_DATA_AVAILABLE_AMOUNT, 0.0f);
      mCurrencyCode = extras.getString(INTENT_DATA_CURRENCY_CODE);
    }
    // Created here, before onCreateView, so the adapter already exists when the list view is bound
    // to it.
    mCreditDetailListAdapter = new CreditDetailListAdapter(
        activity, mAvailableAmount);
  }

  @Override public void onCreate(Bundle savedInstanceState)
  {
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.credit_detail_view, null);
    AppSettings.getInstance().enabled = true;
    mZalteriaHeadersListView =
        (ZalteriaHeadersListView) view.findViewById(R.id.list);

    // Must run after the list view is found, because it sets the list's empty view.
    initViewStub(view);

    mZalteriaHeadersListView.setDivider(AppUtils.getAppResources().getDrawable(R.color.color_cecece));
    mZalteriaHeadersListView.setAdapter(mCreditDetailListAdapter);
    mZalteriaHeadersListView.setTextFilterEnabled(true);
      final Button cancel = (Button) view.findViewById(R.id.btn_cancel);
      searchText = (EditText) view.findViewById(R.id.search_edittext);
    final Animation animFadeOut =
        AnimationUtils.loadAnimation(mActivity, R.anim.slide_right);
    mListGrayed = view.findViewById(R.id.list_gray);
    // Gaining focus slides the cancel button in; the button and the gray overlay become visible
    // only when the animation ends. Losing focus does nothing here.
    searchText.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override public void onFocusChange(View view, boolean hasFocus)
      {
        if (hasFocus)
        {
          Animation animFadeIn =
              AnimationUtils.loadAnimation(mActivity, R.anim.slide_left);
          animFadeIn.setAnimationListener(new Animation.AnimationListener()
          {
            @Override public void onAnimationStart(Animation animation)
            {
            }

            @Override public void onAnimationEnd(Animation animation)
            {
              cancel.setVisibility(View.VISIBLE);
              mListGrayed.setVisibility(View.VISIBLE);

            }

            @Override public void onAnimationRepeat(Animation animation)
            {
            }
          });
          cancel.startAnimation(animFadeIn);
        }
      }
    });

    searchText.addTextChangedListener(new TextWatcher()
    {
      @Override public void beforeTextChanged(CharSequence s, int start, int count,
          int after)
      {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before,
          int count)
      {
        // A non-blank query filters the adapter by the trimmed text and removes the overlay, so "
        // fr " filters by "fr". Blank text restores the full list through update() and shows the
        // overlay again.
        if (s.toString().trim().length() > 0)
        {
          mCreditDetailListAdapter.getFilter().filter(s.toString().trim());
          mListGrayed.setVisibility(View.GONE);
        }
        else
        {
          mCreditDetailListAdapter.update();
          mListGrayed.setVisibility(View.VISIBLE);
        }

      }

      @Override public void afterTextChanged(Editable s)
      {
      }
    });

    animFadeOut.setAnimationListener(new Animation.AnimationListener()
    {
      @Override public void onAnimationStart(Animation animation)
      {
      }

      // Order matters: setText("") fires the text watcher, which shows the overlay, and the GONE
      // at the end hides it again.
      @Override public void onAnimationEnd(Animation animation)
      {
        cancel.setVisibility(View.GONE);
        searchText.setText("");
        hideKeyBoard();
        mZalteriaHeadersListView.requestFocus();
        mListGrayed.setVisibility(View.GONE);

      }

      @Override public void onAnimationRepeat(Animation animation)
      {
      }
    });

    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View view)
      {
        cancel.startAnimation(animFadeOut);
      }
    });

    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    ((BaseActivity) getActivity()).getSupportActionBar()
        .setDisplayHomeAsUpEnabled(true);

    ((BaseActivity) getActivity()).getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
  }

  @Override public void onResume()
  {
    super.onResume();
    // A new thread starts on each resume, so the SDK calls in getData stay off the UI thread.
    new Thread(new Runnable()
    {
      @Override public void run()
      {
        getData();
      }
    }).start();
  }

  private void getData()
  {
    ArrayList<Location> locations =
            ZalteriaSdk.getMessagingService().getCallingPrices(mCurrencyCode);
    // A null cache skips the early display and leaves only the fetch to fill the list.
    if (locations != null)
    {
      this.mPrices = locations;
      getTopCountries();
    }

    ZalteriaSdk.getMessagingService().fetchCallingPrices(mCurrencyCode, new com.zalteria.sdk.android.MessagingService.ConversationListCallback()
    {
      @Override public void onError(int errorCode, String errorString)
      {
        // On a fetch error the progress text is swapped for the message text on the UI thread.
        mActivity.runOnUiThread(new Runnable()
        {
          @Override public void run()
          {
            mViewStubProgress.setVisibility(View.GONE);
            mViewStubText.setVisibility(View.VISIBLE);
          }
        });
      }

      // The prices passed in are not stored; getTopCountries runs again with the current mPrices.
      @Override public void onSuccess(final ArrayList<Location> prices)
      {
          getTopCountries();
      }
    });
  }

  /**
   * Reads the item counts and, only when they are non-null, posts the prices and counts to the
   * adapter and hides the progress text; with null counts the progress text stays visible.
   */
  private void getTopCountries()
  {
    final ArrayList<StorageApi.ItemCount> topCountries =
            InnerApiProvider.getStorageApi().getItemCounts();
    if (topCountries != null)
    {
      mActivity.runOnUiThread(new Runnable()
      {
        @Override public void run()
        {
            mCreditDetailListAdapter.setDetails(mPrices, topCountries,false);

          mViewStubProgress.setVisibility(View.GONE);
          mViewStubText.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  private void hideKeyBoard()
  {
    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
        Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchText.getWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Inflates the empty-view stub and keeps its two text views. Progress stays visible and the
   * message text starts hidden until loading ends or fails.
   */
  private void initViewStub(View view)
  {
    ViewStub emptyView = (ViewStub) view.findViewById(android.R.id.empty);

    View emptyInflated = emptyView.inflate();
    mViewStubProgress =
        (TextView) emptyInflated.findViewById(R.id.listview_viewstub_progress);
    mViewStubText =
        (TextView) emptyInflated.findViewById(R.id.listview_viewstub_text);

    mZalteriaHeadersListView.setEmptyView(emptyView);

    mViewStubText.setVisibility(View.GONE);
  }
}
