/*
 * Lists the device contacts by name in a tab, with an A–Z side index that jumps to the first
 * matching name. onResume and performSync query ContactLookup, copy the cursor rows into
 * ContactItem objects and hand them to ContactsAdapter. Photos load only for visible rows, when
 * scrolling stops or a touch on the index is released. A row click opens a number chooser through
 * the parent activity with request code 1; the parent returns the result through
 * forwardActivityResult, and onActivityResult then starts a call through CallIntentFactory.
 */
package com.callator.android;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.android.call.CallState;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.model.ContactItem;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ContactSyncHelper;
import com.callator.android.util.ImageLoader;
import com.belbelio.android.util.Logger;

import java.util.ArrayList;

public class ContactsActivity extends AbstractListTabActivity implements OnScrollListener, OnItemClickListener, ActivityResultListener {

    /**
     * The chooser is started on the parent activity, so its result reaches the parent first and
     * arrives here through this method.
     */
    @Override
    public void forwardActivityResult(int requestCode, int resultCode, Intent intent) {
        onActivityResult(requestCode, resultCode, intent);      
    }

    public void openNewContact() {
    	Intent intent = ComposeIntentFactory.getInstance(this).getContactLookup().createAddContactIntent("");
    	startActivity(intent);   
    }

    /**
     * The most recently created instance, set in onCreate and returned by getInstance; it is null
     * before any onCreate.
     */
    private static ContactsActivity instance;
	private ContactsAdapter contactsAdapter;

	//tapping mechanism in A-Z index
	static float touchY;
	static float touchX;
	
	/**
	 * True during a touch scroll or fling and false once scrolling is idle.
	 */
	static boolean isScrolling = false;	
	
    private LinearLayout sideIndexLayout;
    /**
     * Keeps the largest non-zero height measured so far, as buildSideIndex computes it.
     */
    private int sideIndexHeight;
    /**
     * 27 entries, with "#" at index 0; a touch on index 0 jumps to the top of the list.
     */
    private String[] indexLetters = {"#","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    private ContactLookup contactsSource = ComposeIntentFactory.getInstance(this).getContactLookup();
    ImageLoader photoLoader = null ;
    
    Typeface indexTypeface;
    

    final static String TAG = ContactsActivity.class.getSimpleName();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.contacts);
         
        indexTypeface=Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
        
        sideIndexLayout = (LinearLayout)findViewById(R.id.sideIndex);

        // The adapter starts with no contacts; updateList supplies them.
        contactsAdapter = new ContactsAdapter(this, this, android.R.layout.simple_list_item_1, null);
        setListAdapter(contactsAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(this);
        
		// Heights are zero before the first layout, so the index is built on the first global
		// layout, and the listener removes itself so the build runs only once this way.
		getListView().getViewTreeObserver().addOnGlobalLayoutListener(
		        new OnGlobalLayoutListener() {
		            @Override
		            public void onGlobalLayout() {
		            	getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            	buildSideIndex();
		            }
		        });
        
        photoLoader = ImageLoader.getInstance(this);
        
    }
    
   
    
    private int photoVisibility(long contactId) {
        return CallIntentFactory.hasPhoto(this, contactId) ? View.VISIBLE : View.INVISIBLE;
    }

    @Override
    protected void performSync() {
   	    // The rows are copied into ContactItem objects, so the cursor can be closed right after
   	    // updateList.
   	    Cursor cursor = contactsSource.queryContacts();
   	    updateList(cursor);
   	    if (cursor != null) cursor.close();
    }

    private void updateList(Cursor cursor) {
    	// The first visible position is saved and restored after the new list is set; at position
    	// 0, only a data-set-change notice is sent.
    	int scrollPosition = getListView().getFirstVisiblePosition();
    	
        contactsAdapter.setContacts(cursorToContacts(cursor));

		if (scrollPosition > 0) getListView().setSelection(scrollPosition);
		else  contactsAdapter.notifyDataSetChanged();
    }

   private void loadVisiblePhotos(AbsListView view) {
	   
	   // Child i of the list view corresponds to adapter position first + i.
	   int startIndex = view.getFirstVisiblePosition();
	   int totalVisibleItems = view.getChildCount();
	   
	   for (int i=0; i<totalVisibleItems;i++) {
		   ContactItem contact = contactsAdapter.getContact(startIndex+i);
		   // Rows with id -1 get no photo lookup. onItemClick applies the
		   // same rule.
		   if (contact.id != -1) {
			   ImageView contactView = (ImageView) view.getChildAt(i).findViewById(R.id.contact_photo_imageview);
			   ImageLoader.getInstance(this).loadPhoto(contact.id, contactView);
		   }
	   }
	}

    public static ContactsActivity getInstance() {
    	return instance;
    }
    
    /**
     * A null cursor gives a null list; column 0 is read as the id and column 1 as the name.
     */
    private ArrayList cursorToContacts(Cursor cursor) {
    	ArrayList list = null;
        if (cursor != null) {
        	
        	list = new ArrayList(cursor.getCount());
        
        	if(cursor.moveToFirst()) {
        		
        		while(!cursor.isAfterLast()) {
        			ContactItem c = new ContactItem();
        			c.name = cursor.getString(1);
        			c.id = cursor.getLong(0);
        			list.add(c);
        			cursor.moveToNext();
        		}
        	}
        }
        
        return list;
    }

    // Builds the A-Z side index, scaling the letter size to the available height.
    final void buildSideIndex() {
    	
    	// A new height replaces the old one only if it is non-zero and not smaller, e.g. previous
    	// 520 and new 480 keep 520.
    	int prevSideIndexHeight = sideIndexHeight;
    	
    	sideIndexHeight = sideIndexLayout.getHeight();
    	
    	if (sideIndexHeight==0 || prevSideIndexHeight > sideIndexHeight) {
    		sideIndexHeight = prevSideIndexHeight;
    	}
    	
    	sideIndexLayout.removeAllViews();
    	
    	Logger.debug(TAG, "sideIndexHeight : " + sideIndexHeight);
    	
    	// Text size by height: under 400 gives 8, 400–499 gives 9, 600–699 gives 11, and
    	// everything else gives 10, e.g. 520 gives 10.
    	int textSize = 10;
    	if(sideIndexHeight< 400) {
    		textSize = 8;
    	} else if(sideIndexHeight < 500) {
    		textSize = 9;
    	} else if(sideIndexHeight >= 600 && sideIndexHeight < 700) {
    		textSize = 11;
    	}
    	
    	for (int i = 0; i < indexLetters.length; i++) {
    		
    		String letter = indexLetters[i];
    		
    		TextView tv = new TextView(this);
			tv.setText(letter);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(textSize);
			
    		// Under 250 px, negative vertical padding squeezes the 27 letters closer together.
    		if(sideIndexHeight < 250) {
    			tv.setPadding(0, -1, 0, -1);
    		}
			tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			sideIndexLayout.addView(tv);
		}
    	
		// Every touch event scrolls to the letter under the finger, and releasing the touch loads
		// photos for the rows then visible.
		sideIndexLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				touchX = event.getX();
				touchY = event.getY();

				scrollToLetter();

			
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_UP:
						System.out.println("ol release");
						loadVisiblePhotos(getListView());
						break;
				}
				return false;
			}
		});
		
		// Setting a click listener makes the layout clickable, so it consumes the down event and
		// keeps receiving the move and up events, even though onTouch returns false.
		sideIndexLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// Bringing the index to the front keeps it drawn above the list.
		sideIndexLayout.setFocusable(true);
		sideIndexLayout.bringToFront();
    }
    
 
	// Scrolls the list to the first contact starting with the touched index letter.
	final void scrollToLetter() {

		// Each letter gets an equal share of the height, e.g. 540 / 27 = 20, so touchY 65 gives
		// index 3, which is "C"; a touch below the last letter changes nothing.
		double letterHeight = (sideIndexHeight/(double) indexLetters.length);
		int letterIndex = (int)(touchY/letterHeight) ;
		
		if(letterIndex<=0) {
			getListView().setSelection(0);
		} else if(letterIndex < indexLetters.length) {
			int count = contactsAdapter.contacts.size();
			String letter = indexLetters[letterIndex].toLowerCase();
			
			// A linear scan selects the first name whose first character matches, ignoring case;
			// if no name matches, the list does not move.
			for (int i = 0; i < count; i++) {
				
				ContactItem item = (ContactItem) contactsAdapter.contacts.get(i);
				
				String name = item.name;
				char firstChar = name.charAt(0);
				String firstLetter = String.valueOf(firstChar).toLowerCase();
				
				if (letter.equalsIgnoreCase(firstLetter)) {
											
						getListView().setSelection(i);
						break;
				}
				
			}
			
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contacts_activity, menu);   
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	final int id = item.getItemId();
        boolean consumed = true;
        switch (id)
        {
        // Only the add item is handled here; other items go to the superclass.
        case R.id.menu_add:
             openNewContact();
             break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        return (consumed);
    }
    
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Cleared on every result; onItemClick sets it before opening the chooser.
	    MainTabActivity.sMenuStarted = false;
    	switch (requestCode) {
	        	
	        case 1: //Contact selected.
				// A call starts only for an OK result while CallIntentFactory is not already in a
				// call.
				if (resultCode == RESULT_OK && CallIntentFactory.callState != CallState.IN_CALL) {
				    String number = (String) intent.getSerializableExtra("chosenNumber");
				    long contactId = (Long) intent.getSerializableExtra("contactId");
				    
				    Intent callIntent;
				    // When DialpadActivity.registered is false, a contact sync is started first
				    // and the call intent is built with true as its fourth argument.
				    if(DialpadActivity.registered) {
				    	callIntent = CallIntentFactory.createCallIntent(this,number,contactId, false, false);
				    } else {
				    	new ContactSyncHelper(getApplicationContext()).sync();
				    	callIntent = CallIntentFactory.createCallIntent(this, number, contactId, true, false);
				    }

					startActivity(callIntent);

				}						
				break;
	    }
    }
    
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
	ContactTag tag = (ContactTag) view.getTag();
	// Rows whose tag has contactId -1 do nothing when clicked.
	if (tag.contactId != -1) {
	    MainTabActivity.sMenuStarted = true;
	
	    	long contactId = tag.contactId;
			String contactName = tag.name;
			Intent i = contactsSource.createNumberChooserIntent(this, contactId, contactName);
			ContactsActivity.this.getParent().startActivityForResult(i, 1);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

    
    @Override
    protected void onResume() {

    	super.onResume();

    	// Contacts are queried again on every resume, and the side index is shown only when the
    	// query returns at least one row.
    	Cursor cursor = contactsSource.queryContacts();
    	updateList(cursor);
    	
    	sideIndexLayout = (LinearLayout)findViewById(R.id.sideIndex);
    	if (cursor != null  && cursor.getCount() > 0 )
    		sideIndexLayout.setVisibility(View.VISIBLE);
    	else
    		sideIndexLayout.setVisibility(View.INVISIBLE);
    	if (cursor != null) cursor.close();
    }

    @Override
    protected void onStop() {
            super.onStop();
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch (scrollState)
		{
			// Photos are loaded only once scrolling is idle, never during a touch scroll or fling.
			case OnScrollListener.SCROLL_STATE_IDLE:
				isScrolling = false;
				loadVisiblePhotos(view);
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isScrolling = true;
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				isScrolling = true;
				break;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The index is removed and rebuilt on every focus change, and the height rule keeps it
		// from shrinking.
		buildSideIndex();
    }
}
