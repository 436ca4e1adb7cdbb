/*
 * Shows the device's contacts that have a phone number, filtered by a search box, and lets the
 * user choose one of a contact's numbers to call. A CursorLoader queries the contacts provider
 * with a LIKE pattern built from the current query text, and onLoadFinished gives the cursor to
 * the list adapter and switches between the list and the empty-state text. Clicking a contact
 * stores its id and name in static fields, queries that contact's phone rows into a static cursor,
 * and shows ContactPhonesDialog, which reads those statics for its title and list. Picking a
 * number strips its whitespace, passes it to the hosting activity through the listener stored in
 * onAttach, and dismisses the dialog.
 */
package com.evvitix.i91phone;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	// Debugging
	private static final String TAG = ".ContactsFragment";
	
	public static ContactsFragment newInstance() {
		Log.v(TAG, "newInstance");
		return new ContactsFragment();
	}
	public ContactsFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");

		// Not iconified by default, so the search field shows expanded instead of as a collapsed
		// icon.
		this.searchView = (SearchView) rootView.findViewById(R.id.search_text);	
	    this.searchView.setIconifiedByDefault(false);
	    this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting copies the query into searchString and restarts the loader; clearing
				// focus takes focus off the text field.
				resetLoader();
				searchView.clearFocus();
				return true;
			}
			@Override
			public boolean onQueryTextChange(String s) {
			    // Typing alone does not requery, so the list keeps the last submitted filter. Only
			    // emptying the field reloads, and that reload uses the pattern "%%", which matches
			    // every name. Other changes return false, which leaves them to the search view's
			    // default handling.
			    if(s.isEmpty()) {
					resetLoader();
					return true;
			    }						
				return false;
			}			    	
	    });
	    // Change typeface for search view
		int searchPlateId = this.searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = this.searchView.findViewById(searchPlateId);  
		if (searchPlate!=null) {
		    int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		    TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
		    if (searchText!=null) {
		        searchText.setTypeface(font);
		    }
		}
	    
		this.noContacts = (TextView) rootView.findViewById(R.id.no_records);
		this.noContacts.setTypeface(font);		
		// Starts with the empty-state text showing and the list hidden; onLoadFinished switches
		// them once results arrive.
		this.noContacts.setVisibility(View.VISIBLE);
		this.contactsList = (ListView) rootView.findViewById(R.id.contacts_list);		
		this.contactsList.setVisibility(View.GONE);
		
		// A newly created view has no phone dialog open yet.
		this.contactPhonesDialog = null;
				
		return rootView;
	}
	
	// Callback used to place a call to a selected phone number
	public interface OnFragmentInteractionListener {
        public void placeCallFromContacts(String phoneCall);
    }	
	
	private SearchView searchView;
	private String searchString;
	/**
	 * One array instance is passed to every CursorLoader; onCreateLoader overwrites its single
	 * slot before each query.
	 */
	private String selectionArgs[] = {searchString};
	private ListView contactsList;
	private SimpleCursorAdapter contactsCursorAdapter;
	private TextView noContacts;
	private ContactPhonesDialog contactPhonesDialog;
	// static for use by nested class ContactPhonesDialog
	private static String contactName;
	private static String contactId;
	/**
	 * Filled by the contact click handler and closed there before it is replaced.
	 */
	private static Cursor phoneNumbersCursor;
	// Active interaction reference
	private static OnFragmentInteractionListener mCallback;

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated");

		// An empty search string makes the first load use "%%", so all matching contacts are
		// listed.
		this.searchString = "";
		// The adapter starts with no cursor; onLoadFinished supplies one through swapCursor. The
		// first argument is the layout for each row.
		this.contactsCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.contacts_list_item, null, FROM_COLUMNS,	TO_IDS,	0);
		this.contactsCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		        // Sets the font on the name view and returns false, so the adapter still binds the
		        // column text itself.
		        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");
				
				TextView contactNameView = (TextView) view.findViewById(R.id.contact_name);
				contactNameView.setTypeface(font);
				return false;
			}
		});			

		// Define contact clicked callback method
		this.contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // Get the Cursor
	            Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
	            // Move to the selected contact
	            cursor.moveToPosition(position);
	            // Get the _ID value
	            ContactsFragment.contactId = cursor.getString(0);
	            ContactsFragment.contactName = cursor.getString(2);
	            //get phone numbers; the cursor of an earlier dialog is closed first
	            if (phoneNumbersCursor != null) {
	            	// Closing the earlier cursor before replacing it keeps at most one phone
	            	// cursor open at a time.
	            	phoneNumbersCursor.close();
	            }
	            // Runs on the UI thread and returns _ID, NUMBER and TYPE for the chosen contact
	            // id. The dialog later reads NUMBER at index 1.
	            phoneNumbersCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	            		new String [] {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, 
	            		ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ? ", new String[] {ContactsFragment.contactId}, null);
	            
	    		// Create/show dialog
	            contactPhonesDialog = new ContactPhonesDialog();
	            contactPhonesDialog.show(getFragmentManager(), "fragment_contactphones_dialog");
	        }
		});
	
		this.contactsList.setAdapter(this.contactsCursorAdapter);
		// Loader id 0 is the same id that resetLoader restarts.
		getLoaderManager().initLoader(0, null, this);
	}
	
	// Initialize listener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // Fails at attach time with a readable message if the activity does not implement the
            // interface.
            mCallback = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
	}

	// Clear listener
	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
		// Also dismisses an open phone dialog and hides the soft keyboard.
		onLeavingFragment();
	}	
	
    // LoaderManager.LoaderCallbacks<Cursor> interface implementation
	private final static String[] FROM_COLUMNS = {Contacts.DISPLAY_NAME};	
	private static final int[] TO_IDS = {
	    R.id.contact_name
	};
	/**
	 * Three conditions: the name matches the LIKE pattern in the single placeholder, the name is
	 * not null, and the contact has a phone number. For example, a search for "jo" gives "%jo%",
	 * which matches "John" and "Major".
	 */
	private final static String SELECTION = Contacts.DISPLAY_NAME + " LIKE ?" + " AND " + Contacts.DISPLAY_NAME + " NOTNULL" + " AND " + Contacts.HAS_PHONE_NUMBER + " > 0";		
	private final static String SORT = Contacts.DISPLAY_NAME + " ASC";	
	private final static String[] PROJECTION = new String[] {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME};
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Query contacts with a phone number whose display name contains the search string, sorted by display name
		Log.v(TAG, "onCreateLoader");
	    // Wraps the query in % wildcards so it matches anywhere in the name.
	    this.selectionArgs[0] = "%" + this.searchString + "%";
        return new CursorLoader(getActivity(), Contacts.CONTENT_URI, ContactsFragment.PROJECTION, ContactsFragment.SELECTION, this.selectionArgs, ContactsFragment.SORT);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.v(TAG, "onLoadFinished");
		this.contactsCursorAdapter.swapCursor(data);
		// The row count decides the view: at least one row shows the list, and zero rows show the
		// empty-state text.
		if(data.getCount() > 0) {
			this.noContacts.setVisibility(View.GONE);
			this.contactsList.setVisibility(View.VISIBLE);
		} else {
			this.contactsList.setVisibility(View.GONE);
			this.noContacts.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");
		// Removes the adapter's reference to the old cursor once the loader's data is no longer
		// available.
		this.contactsCursorAdapter.swapCursor(null);
	}

	public void resetLoader() {
		Log.v(TAG, "resetLoader");
		// Reads the text before restarting, because restartLoader calls onCreateLoader, which
		// builds the pattern from searchString.
		this.searchString = this.searchView.getQuery().toString();
		getLoaderManager().restartLoader(0, null, this);
	}

	public void onLeavingFragment() {
		// We need to close the phone dialog first
		if(this.contactPhonesDialog != null && this.contactPhonesDialog.isVisible()) {
			this.contactPhonesDialog.dismiss();
			this.contactPhonesDialog = null;
		}
		// And we have to force the softkeyboard to close up
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search view's window token to hide the soft keyboard.
		imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
	}

	/**
	 * Dialog listing the phone numbers of the selected contact; clicking a number places the call.
	 */
	public static class ContactPhonesDialog extends DialogFragment {

        private ListView phoneNumberList;
		public ContactPhonesDialog() {
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.v(TAG, "ContactPhonesDialog onCreateView");

            // Inflate the layout for this fragment
			View view = inflater.inflate(R.layout.fragment_contactphones_dialog, container);
            
		    Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");

		    // The title comes from the static contactName, which the click handler sets before
		    // showing the dialog.
		    getDialog().setTitle(ContactsFragment.contactName);
            this.phoneNumberList = (ListView) view.findViewById(R.id.phone_number_list);
            this.phoneNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	String phone_number = (String) parent.getAdapter().getItem(position);
            				Log.v(TAG,"I should be calling to: " + phone_number);
                }
            });

            // Maps the Phone.NUMBER column of each row to the phone_number text view.
            SimpleCursorAdapter contactPhonesAdapter = new SimpleCursorAdapter(getActivity(), R.layout.contact_phone_number, null, new String [] {Phone.NUMBER}, new int [] { R.id.phone_number }, 0);
            contactPhonesAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");
            		
            		TextView contactNameView = (TextView) view.findViewById(R.id.phone_number);
                    contactNameView.setTypeface(font);
                    return false;
                }
            });

            // Define mobile number clicked callback method
            this.phoneNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Get the Cursor
                    Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
                    // Move to the selected number
                    cursor.moveToPosition(position);
                    // Get the mobile number
                    String phoneNumber = cursor.getString(1);
                    // Removes all whitespace, for example "+1 555 123 4567" becomes
                    // "+15551234567", before handing it to the activity.
                    phoneNumber = phoneNumber.replaceAll("\\s","");
                		// callback to parent activity 
                		mCallback.placeCallFromContacts(phoneNumber);
                		// and close the dialog 
                		dismiss();
                }
            });

            this.phoneNumberList.setAdapter(contactPhonesAdapter);
            // Shows the fragment's shared static cursor. The dialog does not close it; the
            // fragment closes it on the next contact click.
            contactPhonesAdapter.swapCursor(ContactsFragment.phoneNumbersCursor);
			return view;
		}

		@Override
		public Dialog onCreateDialog (Bundle savedInstanceState) {
			// Style is applied before the superclass builds the dialog, which takes its theme.
			setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light);
			return super.onCreateDialog(savedInstanceState);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
	        super.onCancel(dialog);
		}
	}
}
