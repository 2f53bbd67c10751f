/*
 * Shows the stored tracks in a list, deletes one track by swipe or all tracks at once, and shows
 * the time of the last upload and whether a missing connection is holding back uploads.
 * onCreateView wires up the toolbar, the buttons and the RecyclerView. onViewCreated then loads
 * the tracks synchronously, attaches swipe handling and registers with NetworkMonitor, and
 * onDestroyView unregisters it. Database and network work runs in GlobalScope coroutines, and view
 * changes are posted back to the UI thread with runOnUiThread or Dispatchers.Main. After loads and
 * deletes, onTracksUpdated decides whether the list or the "no tracks" message is shown.
 */
package com.lansalor.client.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lansalor.client.DataManager
import com.lansalor.client.R
import com.lansalor.client.Uploader
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.db.Track
import com.lansalor.client.monitors.NetworkMonitor
import com.lansalor.client.ui.SwipeToDeleteCallback
import com.lansalor.client.utils.LogManager
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private const val TAG = "TracksFragment"

class TracksFragment : Fragment(), NetworkMonitor.NetworkListener {

    private var messageNoConnection: TextView? = null
    private var messageNoTracks: TextView? = null
    private var progressbar: ProgressBar? = null
    private var lastUpload: TextView? = null

    lateinit var list: RecyclerView
    /**
     * The adapter is a field created with the fragment, not with the view, so the same instance is
     * reattached to each new RecyclerView and loadTracks must overwrite or clear its contents.
     */
    val adapter = TracksRecyclerViewAdapter(this)
    private lateinit var btnDeleteAll : Button

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        LogManager.log(LogManager.LEVEL.DEBUG, TAG, "onCreateView", "")

        // This changes the hosting activity's window, so the transparent status bar stays after
        // this fragment is left, until something else sets it.
        requireActivity().window.statusBarColor = Color.TRANSPARENT;
        val view = inflater.inflate(R.layout.fragment_tracks, container, false)

        // Title bar and navigation
        val toolbar = view.findViewById<Toolbar>(R.id.tracks_toolbar)
        toolbar.title = requireContext().getString(R.string.tracks_toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        // Show all tracks with their pictures
        val btn_show_all = view.findViewById<Button>(R.id.btn_show_all)
        btn_show_all.setOnClickListener {
            // GlobalScope is not tied to the fragment's lifecycle, so this work keeps running
            // after the fragment is left. Each track costs one picture-id query plus one query per
            // picture. For example, two tracks with one picture each give four lines in the
            // buffer.
            GlobalScope.launch {
                val tracks = DataManager.getTracks()
                val buffer = StringBuffer()
                for(track in tracks){
                    buffer.append("Track: ${track.uid} \n")
                    val ids = DataManager.getPictureIds(track.uid)
                    for(id in ids){
                        val pic = DataManager.getPicture(id)
                        buffer.append("Picture(${pic.uid}): ${pic.comments} \n")
                    }
                }

                // Show on UI-thread; activity is null if the fragment was left meanwhile.
                activity?.runOnUiThread {
                    AlertDialog.Builder(requireContext())
                        .setMessage(buffer.toString())
                        .setTitle("All tracks")
                        .setNeutralButton("ok") { dialog, _ ->
                                dialog.dismiss()
                            }
                        .show()
                }
            }
        }

        // Delete all tracks
        btnDeleteAll = view.findViewById<Button>(R.id.btn_delete_all)
        btnDeleteAll.setOnClickListener {

            LogManager.log(LogManager.LEVEL.DEBUG, TAG, "btnDeleteAll.setOnClickListener", "Delete all clicked")

            // If deleteAll throws, this handler only logs the error and the UI block after it
            // never runs, so the adapter keeps its rows.
            val errorHandler = CoroutineExceptionHandler { _, exception ->
                LogManager.log(LogManager.LEVEL.ERROR, TAG, "enableSwipeToDeleteAndUndo", "Exception = $exception")
                exception.printStackTrace()
            }

            AlertDialog.Builder(it.context)
                .setTitle(R.string.tracks_delete_all_title)
                .setMessage(R.string.tracks_delete_all_message)
                .setPositiveButton("Yes") { dialog, _ ->
                    GlobalScope.launch(errorHandler) {
                        DataManager.deleteAll()

                        activity?.runOnUiThread {
                            // Delete from current list
                            adapter.deleteAllTracks()
                            // With force false, the list and message visibility are only refreshed
                            // if the fragment is visible at that moment.
                            onTracksUpdated(false)
                            dialog.dismiss()
                        }
                    }
                }
                .setNegativeButton("No") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }

        // Tracks
        list = view.findViewById<RecyclerView>(R.id.tracks_list)
        messageNoConnection = view.findViewById(R.id.tracks_noconnection)
        messageNoTracks = view.findViewById(R.id.tracks_notracks)
        progressbar = view.findViewById(R.id.tracks_progressBar)
        lastUpload = view.findViewById(R.id.tracks_lastupload)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter

        // Separator
        val itemDecor = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        list.addItemDecoration(itemDecor)

        // Return
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogManager.log(LogManager.LEVEL.DEBUG, TAG, "onViewCreated", "")
		
        // The tracks are loaded before swipe handling is attached, and loadTracks forces
        // onTracksUpdated because isVisible may still be false while the view is being created.
        loadTracks()
        updateLastUpload()
        enableSwipeToDeleteAndUndo()

        // Network
        NetworkMonitor.requestListen(this, true)
        // The current connection state is applied once here, and onNetworkChange keeps the message
        // current afterwards.
        updateMessageNoConnection(NetworkMonitor.isConnected(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LogManager.log(LogManager.LEVEL.DEBUG, TAG, "onDestroyView", "")

        // Unregistering stops network callbacks from reaching this fragment once its views are
        // gone.
        NetworkMonitor.requestListen(this, false)
    }

    fun updateLastUpload(){

        LogManager.log(LogManager.LEVEL.DEBUG, TAG, "updateLastUpload", "")

        // Returns early while the fragment is not visible, leaving the label unchanged.
        if(!isVisible) {
            return  //< do nothing if view has not been created!
        }

        // Update layout
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        // The default of -1 means no upload has been recorded, and any negative value hides the
        // label. The stored value is formatted as epoch milliseconds.
        val ms = sharedPreferences.getLong("tracks_lastupload", -1)
        if(ms < 0) {
            lastUpload?.visibility = View.GONE
            return
        }
        lastUpload?.visibility = View.VISIBLE
        // The no-argument SimpleDateFormat uses the default pattern and locale of the device.
        val dt = SimpleDateFormat().format(ms)
        lastUpload?.text = getString(R.string.tracks_lastupload, dt)
    }

	private fun loadTracks(){

    	LogManager.log(LogManager.LEVEL.DEBUG, TAG, "loadTracks", "")
        var tracks: List<Track> = ArrayList<Track>()
        // runBlocking holds the main thread until both database calls return. loadTracksInfo
        // receives the list before the list reaches the adapter.
        runBlocking{
        	// Using runBlocking will cause this to run in main-UI thread
        	tracks = DataManager.getTracks()
            DataManager.loadTracksInfo(tracks)
        }
        LogManager.log(LogManager.LEVEL.DEBUG, TAG, "loadTracks", "${tracks.size}")

        // An empty result empties the adapter, which may still hold the tracks of an earlier view.
        if(tracks.size >0) {
            // A mutable copy is passed so that the adapter can later remove rows from its own
            // list.
            adapter.setTracks(tracks.toMutableList())   //< Requires ui-thread
        } else {
            adapter.deleteAllTracks()
        }
        onTracksUpdated(true)
    }
	
    /**
     * force bypasses the visibility check. loadTracks passes true during view creation, and the
     * delete paths pass false.
     */
    fun onTracksUpdated(force: Boolean){

        LogManager.log(LogManager.LEVEL.DEBUG, TAG, "onTracksUpdated", "")
        if(!isVisible && !force) {
            return  //< do nothing if view has not been created!
        }
        requireActivity().runOnUiThread {
            // The progress bar is only hidden here, never shown again, so the first update removes
            // it for good.
            progressbar!!.visibility = View.GONE  //< Hide progress
            // The list and the "no tracks" message are mutually exclusive. Exactly one of them is
            // visible, decided by adapter.getAmount().
            list.visibility = if(adapter.getAmount()==0) View.GONE else View.VISIBLE
            messageNoTracks!!.visibility = if(adapter.getAmount()==0) View.VISIBLE else View.GONE
            // The no-connection message is rechecked because a load or delete can change whether
            // any track is still waiting for upload.
            updateMessageNoConnection(NetworkMonitor.isConnected(this))
        }
    }

    override fun onNetworkChange(isConnected: Boolean) {
 
        LogManager.log(LogManager.LEVEL.INFO, TAG, "onNetworkChange", "$isConnected")
        // Called by NetworkMonitor through the NetworkListener interface whenever the connection
        // state it reports changes.
        updateMessageNoConnection(isConnected)
    }

	override fun getNetworkAllowCellular() : Boolean {
		
        val context = MainActivity.context!!
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val keyAllowCellular = context.getString(R.string.pref_upload_cellular_key)
        val def = context.getString(R.string.pref_upload_cellular_default)
        // The default comes from a string resource. toBoolean returns true only for "true" in any
        // letter case, and any other text gives false.
        val allowCellular = sharedPreferences.getBoolean(keyAllowCellular, def.toBoolean())
        return allowCellular
	}

    private fun updateMessageNoConnection(isConnected: Boolean){
         
        LogManager.log(LogManager.LEVEL.DEBUG, TAG, "updateMessageNoConnection", "$isConnected")
 
        // For example, offline with one track pending shows the message, offline with nothing
        // pending hides it, and online always hides it.
        var show = !isConnected && Uploader.hasTrackToUpload()

        // The message names the internet in general when cellular uploads are allowed, and Wi-Fi
        // otherwise, matching the networks uploads may use.
        val type = getString(if(getNetworkAllowCellular()) R.string.general_internet else R.string.general_wifi)

        // Update the views on the UI thread
        requireActivity().runOnUiThread {
            messageNoConnection?.visibility = if(show) View.VISIBLE else View.GONE
            messageNoConnection?.text = getString(R.string.tracks_noconnection_message, type)
        }
    }

    private fun enableSwipeToDeleteAndUndo() {
        LogManager.log(LogManager.LEVEL.DEBUG, TAG, "enableSwipeToDeleteAndUndo", "")
        val context = requireContext()
        val swipeToDeleteCallback: SwipeToDeleteCallback =
            object : SwipeToDeleteCallback(context) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

					LogManager.log(LogManager.LEVEL.INFO, TAG, "enableSwipeToDeleteAndUndo.onSwiped", "")
                    // The position at swipe time is kept so that the same row can be redrawn in
                    // place if the delete is cancelled or fails.
                    val index = viewHolder.adapterPosition

                    // The track object is captured now, so the server request and the later row
                    // lookup refer to this track even if rows move meanwhile.
                    val track = adapter.getTrack(index)

                    // In this dialog the negative button deletes and the positive button cancels.
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.tracks_delete_title))
                        .setMessage(getString(R.string.tracks_delete_message))
                        .setNegativeButton(R.string.general_delete) { _, _ ->
                            var success = false
                            
                            val errorHandler = CoroutineExceptionHandler { _, exception ->
                                LogManager.log(LogManager.LEVEL.ERROR, TAG, "enableSwipeToDeleteAndUndo", "Exception = $exception")
                                exception.printStackTrace()
							}
							
                            // requestDelete runs on a background dispatcher with the uploader's
                            // HTTP timeout. Its result decides which of the two main-thread
                            // follow-ups runs.
                            GlobalScope.launch(errorHandler) {
								
                                // Request deletion of the track
                                success = DataManager.requestDelete(track, Uploader.HTTP_TIMEOUT)

                                // Fail: revert layout
                                if (!success) {

                                    // The swiped row would otherwise stay shifted out of view.
                                    // notifyItemChanged rebinds it at its old position, and the
                                    // error dialog then tells the user that the track was not
                                    // deleted.
                                    GlobalScope.launch(Dispatchers.Main + errorHandler) {
                                        val draggedItem = list.adapter!!
                                        draggedItem.notifyItemChanged(index)

                                        AlertDialog.Builder(requireContext())
                                            .setTitle(R.string.tracks_delete_error_title)
                                            .setMessage(R.string.tracks_delete_error_message)
                                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                                            .show()
                                    }
                                } else {
									
									// Success: delete from the list and update the layout
                                    GlobalScope.launch(Dispatchers.Main + errorHandler) {
                                        // Another delete may have moved the row since the swipe.
                                        adapter.deleteTrack(adapter.indexByTrackId[track.uid] ?: -1)
                                        // The list and message visibility are refreshed only if
                                        // the fragment is still visible, since force is false.
                                        onTracksUpdated(false)
                                    }
                                }
                            }

                        }
                        .setPositiveButton(R.string.general_cancel) { _, _ ->
                            // Undo
                            val adapter = list.adapter!!
                            // Cancelling rebinds the swiped row, which brings it back into view
                            // without changing the data.
                            adapter.notifyItemChanged(index)
                        }.setOnCancelListener() {
                            val adapter = list.adapter!!
                            // Dismissing the dialog with back or an outside tap restores the row
                            // the same way as the cancel button.
                            adapter.notifyItemChanged(index)
                        }.show()
                }
            }
        // attaching the touch helper to recycler view
        val itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
        // This needs list to be assigned already, which onCreateView does before onViewCreated
        // calls this method.
        itemTouchHelper.attachToRecyclerView(list)
    }
}
