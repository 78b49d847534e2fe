/*
 * List fragment that shows broadcasts, filtered by the wishlist picked in a spinner and by the
 * search text. The constructor fills in the base class settings: list and value keys, title, list
 * view id and layout. getRequest builds each paged "getProgrammSuche" request from the spinner and
 * the search field. initView sets up the spinner with a leading "Alle Wunschlisten" entry and the
 * broadcast list, and a tap on a row opens MainActivityBroadcastDetails. Changing the spinner
 * resets the content. updatedList appends wishlists fetched by the base class and applies any
 * selection queued by setCurrentWishlist.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityBroadcastsMy extends fenrorelListActivity implements AdapterView.OnItemSelectedListener
{
	private static final String TAG = MainActivityBroadcastsMy.class.getSimpleName();
	private Spinner m_comboWishlist;
	private JSONObject temp_list_item;
	/**
	 * Spinner entries; index 0 is always the "Alle Wunschlisten" entry with id 0, and fetched
	 * wishlists follow it.
	 */
	public ArrayList<JSONObject> m_wishlistList;
	private psitemAdapter m_wishlistAdapter;

	public MainActivityBroadcastsMy()
	{
		m_list_name        = "sendungList";
		m_value_name       = "sendung";
		m_title            = "Mein Programm";
		m_listViewId       = R.id.listview;
		m_fragmentId       = R.layout.fragment_broadcastsmy;
	}

	@Override
	public JSONObject getRequest()
	{
		// Id 0 (the leading entry) maps to "MEINPROGRAMM"; any other id is sent as its decimal
		// string, e.g. 42 becomes "42".
		long wishlist_id_long = m_comboWishlist.getSelectedItemId();
		String wishlist_id = "MEINPROGRAMM";
		if ( wishlist_id_long != 0 )
			wishlist_id = Long.toString( wishlist_id_long );

		// Raised before it is used, so each call asks for the next page.
		m_akt_page++;
		String stichwort = m_search.getText().toString();

		JSONObject request = new JSONObject();
		try
		{
			request.put( "actionName", "getProgrammSuche" );
			request.put( "wishlist_id", wishlist_id );
			request.put( "stichwort", stichwort );
			request.put( "page", String.valueOf( m_akt_page ) );
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		return request;
	}

	@Override
	public void initView()
	{
	    broadcastsAdapter listviewAdapter = new broadcastsAdapter( getActivity() , m_dataList );

		// Wunschlisten Combo
		// Combo für die Sendungen und Wunschliste
		m_comboWishlist = (Spinner) m_rootView.findViewById( R.id.spinner_wishlists );
		m_wishlistList = new ArrayList<JSONObject>();
		try
		{
			// Den Eintrag ganz vorn anhängen
			// "Alle Wunschlisten" bedeutet alle Sendungen ohne Rücksicht auf eine Wunschliste
			JSONObject obj = new JSONObject( "{ \"name\": \"Alle Wunschlisten\", \"id\":0}" );
			m_wishlistList.add( obj );
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		m_wishlistAdapter = new psitemAdapter( getActivity() , m_wishlistList , this , RequestCode.REQ_Wishlist );
        m_wishlistAdapter.setDropDownViewResource( R.layout.spinner_dropdown_item );
        m_comboWishlist.setAdapter( m_wishlistAdapter );
		// The first entry is selected before the listener is attached at the next step.
		m_comboWishlist.setSelection( 0 , false );
		m_comboWishlist.setOnItemSelectedListener( this );

		m_listView.setAdapter( listviewAdapter );
		listviewAdapter.m_listview = m_listView;
		m_listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView , View view , int index , long l )
			{
				final JSONObject obj = (JSONObject) m_listView.getItemAtPosition( index );
				long recording_id = 0;
				try
				{
					// A row without a "recording" object, or without its id, leaves recording_id
					// at 0.
					JSONObject recording = obj.getJSONObject( "recording" );
					recording_id = recording.getLong( "id" );
				}
				catch (JSONException jsonException)
				{
					jsonException.printStackTrace();
				}
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				MainActivityBroadcastDetails details = new MainActivityBroadcastDetails();
				fragmentTransaction.replace( R.id.fragment_container , details );
				fragmentTransaction.addToBackStack( null );
				fragmentTransaction.commit();

				// Rows without a recording pass the whole item; otherwise only the nested
				// recording is shown, tagged with item_type "recording".
				getActivity().runOnUiThread( recording_id == 0 ? new Runnable() {
					@Override
					public void run()
					{
						details.setItem(obj);
					}
				} : new Runnable() {
					@Override
					public void run()
					{
						try
						{
							JSONObject recording = obj.getJSONObject("recording");
							// This changes the recording object held inside the list row itself,
							// not a copy.
							recording.put("item_type", "recording");
							details.setItem(recording);
						}
						catch (Exception e){}
					}
				} );
			}
		} );
		m_search.addTextChangedListener( this );
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach( context );
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	public void onItemSelected(AdapterView<?> parent , View v , int position , long id )
	{
		// Any spinner change, whatever the position, restarts the list through resetContent.
		resetContent();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView )
	{
	}

	/**
	 * Starts a wishlist fetch and queues the item; the matching spinner entry is selected once
	 * updatedList receives REQ_Wishlist.
	 */
	public void setCurrentWishlist(JSONObject item)
	{
		needListData( RequestCode.REQ_Wishlist);
		temp_list_item = item;
	}

	@Override
	public void updatedList(RequestCode rq)
	{
		if ( rq == RequestCode.REQ_Wishlist )
		{
			// Liste der Wunschlisten an die bestehende dranhängen
			m_wishlistList.addAll(super.m_wishlistList);
			// Aktualisieren der Anzeige der Liste
			getActivity().runOnUiThread( new Runnable() {
				@Override
				public void run()
				{
					// The adapter is notified on the UI thread.
					m_wishlistAdapter.notifyDataSetChanged();
				}
			} );

			if (temp_list_item != null)
			{
				int id = -1;
				try
				{
					id = temp_list_item.getInt("id");
				}
				catch (JSONException jsonException)
				{
					jsonException.printStackTrace();
				}
				// No break, so the last entry with a matching id wins. Example: [Alle 0, A 5, B 7]
				// with queued id 7 selects index 2; a missing id stays -1 and matches nothing.
				for (int i = 0; i < m_wishlistList.size(); ++i)
				{
					JSONObject obj = m_wishlistList.get(i);
					try
					{
						if (obj.getInt("id") == id)
						{
							m_comboWishlist.setSelection(i);
						}
					} catch (JSONException jsonException)
					{
						jsonException.printStackTrace();
					}
				}
				// Cleared so that later wishlist updates do not select it again.
				temp_list_item = null;
			}
		}
	}
}
