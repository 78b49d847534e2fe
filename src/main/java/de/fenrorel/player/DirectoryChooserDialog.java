/*
 * Lets the user browse the directories below a base storage directory in an AlertDialog,
 * optionally create subfolders, and hand the chosen path to a ChosenDirectoryListener. The
 * constructor picks the base directory and canonicalizes it. It probes access through a test file
 * and sets m_isWorking. chooseDirectory builds the dialog through createDirectoryChooserDialog,
 * which must run before setTitleText because it creates the title view and the ".." button. Every
 * navigation step (list tap, "..", back key, new folder) rewrites m_dir and calls updateDirectory.
 * That method refills the shared m_subdirs list in place, so the adapter built over that same list
 * shows the new entries.
 */
package de.fenrorel.player;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryChooserDialog
{

	/**
	 * Set in the constructor only when external storage is mounted and the probe file is not both
	 * readable and writable; otherwise it stays false.
	 */
	private boolean m_needs_permission = false;
	private boolean m_isNewFolderEnabled = true;
	/**
	 * Base directory that navigation never climbs above; compared by exact string with m_dir, so
	 * it is kept in canonical form.
	 */
	private String m_sdcardDirectory = "";
	private Context m_context;
	private TextView m_titleView;

	/**
	 * Absolute path of the directory currently shown; the OK button reports this value.
	 */
	private String m_dir = "";
	/**
	 * The list adapter wraps this exact list object, so it is cleared and refilled rather than
	 * replaced once the dialog exists.
	 */
	private List<String> m_subdirs = null;
	private ChosenDirectoryListener m_chosenDirectoryListener = null;
	private ArrayAdapter<String> m_listAdapter = null;
	/**
	 * True unless no permission was needed and the base directory had no subdirectories at
	 * construction time.
	 */
	public boolean m_isWorking = false;

	public interface ChosenDirectoryListener
	{
		void onChosenDir(String chosenDir);
	}

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener)
	{
		m_context = context;
		m_sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		String state = Environment.getExternalStorageState();
		// Only when storage is mounted does the probe file decide whether permission is needed;
		// the internal fallback leaves m_needs_permission false.
		if ( Environment.MEDIA_MOUNTED.equals(state) )
		{
			File file = new File(m_sdcardDirectory, "mytestfile.tst");
			if ( file.canRead() && file.canWrite() )
				m_needs_permission = false;
			else
				m_needs_permission = true;
		}
		else
		{
			// Kein externer Speicher eingehängt: internes Verzeichnis der App verwenden
			m_sdcardDirectory = MainActivity.getInstance().getFilesDir().getAbsolutePath();
		}
		m_chosenDirectoryListener = chosenDirectoryListener;
		try
		{
			// A failure here keeps the path as returned by Environment or getFilesDir,
			// uncanonicalized.
			m_sdcardDirectory = new File(m_sdcardDirectory).getCanonicalPath();
		}
		catch (IOException ioe)
		{}

		// With permission missing the listing is skipped and m_isWorking ends up true, so the
		// permission request happens later in chooseDirectory.
		if ( !m_needs_permission )
		{
			m_subdirs = getDirectories(m_sdcardDirectory);
			if ( m_subdirs.size() == 0 )
			{
				m_isWorking = false;
				return;
			}
		}

		m_isWorking = true;
	}

	private Button m_folderUpBtn;

	private AlertDialog.Builder createDirectoryChooserDialog(final String title, List<String> listItems, DialogInterface.OnClickListener onClickListener)
	{

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( m_context );
      LinearLayout dialogLayout = new LinearLayout( m_context );
      dialogLayout.setOrientation( LinearLayout.VERTICAL );

      // Titel Gruppe
      m_titleView = new TextView( m_context );
      m_titleView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );
      m_titleView.setTextAppearance( m_context , R.style.itemBigLine );
      m_titleView.setTextColor( m_context.getResources().getColor( android.R.color.black ) );
      m_titleView.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL );

      m_folderUpBtn = new Button( m_context );
      m_folderUpBtn.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );
      m_folderUpBtn.setText( ".." );
      m_folderUpBtn.setOnClickListener( new View.OnClickListener() {
	      @Override
	      public void onClick(View v)
	      {
		      // Stops at the base directory. Example: base "/sd", m_dir "/sd/Music" goes to
		      // getParent() "/sd" and then refuses further steps.
		      if ( m_dir.equals( m_sdcardDirectory ))
			      return;

		      File f = new File( m_dir );
		      String newFolder = f.getParent();
		      m_dir = newFolder;
		      updateDirectory();
	      }
      });

      Button newDirButton = new Button( m_context );
      newDirButton.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );
      newDirButton.setText( "Neuer Ordner" );
      newDirButton.setOnClickListener( new  View.OnClickListener() {
	      @Override
	      public void onClick(View v)
	      {
		      final EditText input = new EditText( m_context );

		      final AlertDialog.Builder newFolder = new AlertDialog.Builder( m_context );
		      newFolder.setTitle( "Neuer Ordner" );
		      newFolder.setView( input );

		      newFolder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int whichButton)
			      {
				      String newDir = input.getText().toString();
				      // createSubDir fails when the name already exists. An empty name gives
				      // "/sd/", which File normalizes to the existing "/sd", so the toast appears
				      // instead.
				      if ( createSubDir( m_dir + "/" + newDir ))
				      {
					      m_dir = m_dir + "/" + newDir;
					      updateDirectory();
				      }
				      else
				      {
					      Toast.makeText( m_context , "Failed to create '" + newDir
							      + "' folder" , Toast.LENGTH_SHORT ).show();
				      }
			      } // End OnClick
		      } );

		      newFolder.setNegativeButton(R.string.cancel, null);
		      newFolder.show();

	      } // End onClick
      } );

      if (!m_isNewFolderEnabled)
      {
	      newDirButton.setVisibility( LinearLayout.GONE );
      }

      dialogLayout.addView( m_titleView );
      dialogLayout.addView( m_folderUpBtn );
      dialogLayout.addView( newDirButton );

      dialogBuilder.setCustomTitle( dialogLayout );

		// Built over the same list that updateDirectory later refills.
		m_listAdapter = createListAdapter(listItems);

		// Index -1 leaves no row pre-selected; each tap goes to onClickListener, which navigates
		// into the tapped folder.
		dialogBuilder.setSingleChoiceItems(m_listAdapter, -1, onClickListener);

		// Not cancelable, so the back key only walks up via the key listener in chooseDirectory
		// and never dismisses the dialog.
		dialogBuilder.setCancelable(false);

		// Needs m_titleView and m_folderUpBtn, both created just above.
		setTitleText();

		return dialogBuilder;
	}

	private ArrayAdapter<String> createListAdapter(List<String> items)
	{
		return new ArrayAdapter<String>(m_context, android.R.layout.select_dialog_item, android.R.id.text1,
				items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				if (v instanceof TextView )
				{
					// Enable list item (directory) text wrapping
					TextView tv = (TextView) v;
					// Lets long directory names wrap over several lines instead of being cut off
					// with an ellipsis.
					tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					tv.setEllipsize(null);
				}
				return v;
			}
		};
	}

	private boolean createSubDir(String newDir)
	{
		File newDirFile = new File(newDir);
		// Only a path that does not yet exist is created, one level deep via mkdir; an existing
		// path counts as failure.
		if ( ! newDirFile.exists() )
			return newDirFile.mkdir();
		return false;
	}

	private List<String> getDirectories(String dir)
	{
		List<String> dirs = new ArrayList<String>();
		try
		{
			File dirFile = new File(dir);

			if ( ! dirFile.exists() || !dirFile.isDirectory() )
				return dirs;

			// Only bare names are collected, not full paths; callers append them to m_dir. If
			// listFiles fails, the catch below keeps whatever was gathered, usually nothing.
			for (File file : dirFile.listFiles())
			{
				if (file.isDirectory())
				{
					dirs.add(file.getName());
				}
			}
		}
		catch (Exception e)
		{

		}
		Collections.sort(dirs, new Comparator<String>()
		{
			public int compare(String o1, String o2)
			{
				// Plain String order, so upper-case names sort before lower-case ones.
				return o1.compareTo(o2);
			}
		});
		return dirs;
	}

	private void setTitleText()
	{
		String txt = m_dir;
		// Shows the path relative to the base. Example: base "/sd", m_dir "/sd/Music" gives
		// "/Music" (length 6, ".." visible); at the base the text is "" and ".." is hidden.
		if (m_dir.startsWith( m_sdcardDirectory ))
			txt = m_dir.substring( m_sdcardDirectory.length() );

	    if (txt.length() < 2)
	    {
		    m_folderUpBtn.setVisibility( View.GONE );
	    }
	    else
	    {
		    m_folderUpBtn.setVisibility( View.VISIBLE );
	    }
		m_titleView.setText( "Verzeichnis: " + txt);
	}

	private void updateDirectory()
	{
		// Refills the list in place because the adapter holds this same list object.
		m_subdirs.clear();
		m_subdirs.addAll(getDirectories(m_dir));

	    setTitleText();
		m_listAdapter.notifyDataSetChanged();
	}

	public void chooseDirectory()
	{
		chooseDirectory( m_sdcardDirectory );
	}

	public void chooseDirectory(String dir)
	{
		File dirFile = new File(dir);
		// A missing or non-directory start path falls back to the base directory.
		if ( ! dirFile.exists() || ! dirFile.isDirectory() )
			dir = m_sdcardDirectory;

		try
		{
			dir = new File(dir).getCanonicalPath();
		}
		catch (IOException ioe)
		{
			// Aborts without showing any dialog if the path cannot be canonicalized.
			return;
		}

		File file = new File(dir, "mytestfile.tst");
		// Asks for storage permission (request code 1) and returns without showing the dialog, so
		// the caller must call chooseDirectory again after the grant.
		if ( ( !file.canRead() || !file.canWrite() ) && androidx.core.content.ContextCompat.checkSelfPermission( MainActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			ArrayList<String> permissions = new ArrayList<String>();
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			androidx.core.app.ActivityCompat.requestPermissions( MainActivity.getInstance(), permissions.toArray(new String[permissions.size()]), 1);
			return;
		}

		m_dir = dir;
		// Assigned before the dialog is built so the adapter wraps this new list.
		m_subdirs = getDirectories(dir);

		class DirectoryOnClickListener implements DialogInterface.OnClickListener
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{

					// Appends the tapped name. Example: "/sd" plus "Music" gives "/sd/Music",
					// which updateDirectory then lists.
					m_dir += "/" + ((AlertDialog) dialog).getListView().getAdapter().getItem(item);

				updateDirectory();
			}
		}

		AlertDialog.Builder dialogBuilder = createDirectoryChooserDialog(dir, m_subdirs,
				new DirectoryOnClickListener());

		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Current directory chosen
				// Call registered listener supplied with the chosen directory
				if (m_chosenDirectoryListener != null)
				{
					m_chosenDirectoryListener.onChosenDir(m_dir);
				}
			}
		}).setNegativeButton(R.string.cancel, null);

		final AlertDialog dirsDialog = dialogBuilder.create();

		// Back key goes up one directory until the base directory is reached
		dirsDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event)
			{
				boolean consumed = false;

				// Reacting only to ACTION_DOWN keeps one back press from climbing two levels
				// through its down and up events.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN )
				{
					// Returning false at the base leaves the key to the dialog, which stays open
					// because it is not cancelable.
					if ( m_dir.equals( m_sdcardDirectory ))
						return false;

					File dirFile = new File( m_dir );
					String newFolder = dirFile.getParent();
					m_dir = newFolder;
					updateDirectory();
					consumed = true;
				}
				return consumed;
			}
		});
		dirsDialog.show();
	}

	public boolean getNewFolderEnabled()
	{
		return m_isNewFolderEnabled;
	}

	public void setNewFolderEnabled(boolean isNewFolderEnabled)
	{
		m_isNewFolderEnabled = isNewFolderEnabled;
	}

}
