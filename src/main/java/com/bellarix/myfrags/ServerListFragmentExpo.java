/*
 * Shows the provisioned server list in a RecyclerView and turns row taps into VPN connect and
 * disconnect actions, keeping the chosen server and the connection state in PrefManagerExpo.
 * setRecyclerView loads serversDetailList from InformationExpo and hands it to the inner adapter,
 * whose row handlers call startConnection and disconnectConnection. In VPN mode "0",
 * startConnection runs executeTask on an AsyncTask; it may open a local TcpProxy, and
 * configureAndStartVpn then builds a config, saves it as a profile and launches LaunchVPNExpo. In
 * mode "1", startOpenconnectVPN launches GrantPermissionsActivity instead. onCreate must run
 * before the view callbacks, since they use prefManager.
 */
package com.bellarix.myfrags;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bellarix.activities.ConnectActivityExpo;
import com.bellarix.config.ClientConfigExpo;
import com.bellarix.core.GrantPermissionsActivity;
import com.bellarix.core.OpenVpnService;
import com.bellarix.core.ProfileManager;
import com.bellarix.core.UpdateStats;
import com.bellarix.core.VPNConnector;
import com.bellarix.core.VpnProfile;
import com.bellarix.mytunnel.ConfigExpo;
import com.bellarix.mytunnel.ConstantsExpo;
import com.bellarix.mytunnel.LaunchVPNExpo;
import com.bellarix.provs.InformationExpo;
import com.bellarix.provs.ServerConfigExpo;
import com.bellarix.provs.ServerDetailsExpo;
import com.bellarix.ssldroid.TcpProxy;
import com.bellarix.utils.CredentialCheckExpo;
import com.bellarix.utils.PrefManagerExpo;
import com.bellarix.utils.StudioExpo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.briberix.bellarix.R;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import opt.log.OmLogger;

@SuppressLint("ValidFragment")
public class ServerListFragmentExpo extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Looked up in setEventListner; its click handler only logs the refresh flag.
     */
    public FloatingActionButton floating_action_button;

    View view;
    private String TAG=ServerListFragmentExpo.class.getSimpleName();
    /**
     * Rows shown by the adapter. setRecyclerView replaces this list rather than filling it, and
     * selectedPosition, prevSelectedPosition and row positions index into it, so those indices
     * must stay within its size.
     */
    ArrayList<ServerDetailsExpo> serversDetailList = new ArrayList<>();

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView serverListContainer;
    private ServerListAdapterOLD mAdapter;
    /**
     * -1 means no row is selected. disconnectConnection and connectionConnected clear the matching
     * server's selected flag and reset this to -1, and configureRow shows a connect or disconnect
     * icon only on this row.
     */
    public int selectedPosition=-1;
    public int imageType=0;
    public int connectedPosition=-1;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Earlier selection, always cleared together with selectedPosition.
     */
    public int prevSelectedPosition=-1;
    /**
     * Holds the last worker started by createWorkerAsyncTask. It is not set back to null when the
     * task ends, so it may point at a finished task.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask=null;
    ConfigExpo config=new ConfigExpo();
    boolean mBound=false;
    /**
     * Set while a button-triggered refresh is running, so further taps within its 3000 ms window
     * do nothing.
     */
    private boolean isRefreshList=false;
    /**
     * Last state seen in updateUI.
     */
    private int mConnectionState=OpenVpnService.DISCONNECTED;
    private Random randomGenerator;
    private TextView noServerText;
    PrefManagerExpo prefManager;
    public VPNConnector mConn;
    UpdateStats stats;
    /**
     * Position of the row currently shown in its disconnect layout; -1 means every row shows the
     * connect layout.
     */
    int clickedPos=-1;
    /**
     * Local TLS tunnel, made only for protocols other than 5 and 6; stopped before a new one is
     * made, on disconnect and on destroy.
     */
    TcpProxy tp;
    /**
     * Set by mConnection when the bind succeeds and cleared when the service disconnects; stopVPN
     * reads it.
     */
    protected OpenVPNService mService;

    /**
     * stats is used by updateUI. The lint suppression is for this constructor with an argument; a
     * fragment that the fragment manager restores is made with the no-argument one and takes stats
     * from its activity in onCreate.
     */
    @SuppressLint("ValidFragment")
    public ServerListFragmentExpo(UpdateStats statistics){
        stats=statistics;
    }

    public ServerListFragmentExpo(){
    }

    /**
     * Starts a provisioning request only when no VPN is connected and no button refresh is in
     * progress. The list is made unclickable and the spinner shown for a fixed 3000 ms, after
     * which both are restored whether or not the response has arrived.
     */
    public void onRefreshOnClickButoon() {
        if (prefManager.getConnectionState() == ConnectActivityExpo.VPN_CONNECTION_STATE.NOT_CONNECTED && !isRefreshList) {
            isRefreshList = true;
            serverListContainer.setClickable(false);
            swipeRefreshLayout.setRefreshing(true);
            ((ConnectActivityExpo) getActivity()).sendProvisiningRequest();
            // new Handler() uses the calling thread's looper, so this method has to be called from
            // a looper thread such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    serverListContainer.setClickable(true);
                    isRefreshList = false;
                }
            }, 3000);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the no-argument constructor was used, the activity must implement UpdateStats, or
        // this cast throws.
        if (stats == null) {
            stats = (UpdateStats) getActivity();
        }
        // Binds to the OpenVPN service so mConnection can fill mService; BIND_AUTO_CREATE creates
        // the service if it is not running yet.
        Intent intent=new Intent(getContext(),OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        getActivity().bindService(intent,mConnection,Context.BIND_AUTO_CREATE);
        prefManager=new PrefManagerExpo(getActivity());
        // onUpdate forwards service updates to updateUI only in VPN mode "1"; in mode "0" the
        // activity's stats are not updated from here.
        mConn=new VPNConnector(getActivity(),false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                if(prefManager.getVpnMode().equals("1")) {
                    updateUI(service);
                }
                service.getConnectionState();
            }
        };
    }
    /**
     * Fills mService and mBound from the bind; the binder is cast to OpenVPNService.LocalBinder to
     * reach the service object.
     */
    private ServiceConnection mConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            OpenVPNService.LocalBinder binder=(OpenVPNService.LocalBinder)service;
            mService=binder.getService();
            mBound=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            mService=null;
            mBound=false;
        }
    };


    /**
     * Pushes statistics to the activity, lets the service show its active dialog over this
     * activity, and records the new connection state. Called from mConn's onUpdate, so in mode "1"
     * it runs once per update.
     */
    private void updateUI(OpenVpnService service)
    {
        stats.updateUIStats(service,mConn);
        int connectionState = service.getConnectionState();
        Log.e("updateUI",""+connectionState);
        service.startActiveDialog(getActivity());


        if (mConnectionState!=connectionState)
        {
            mConnectionState=connectionState;
        }
    }

    private void startOpenconnectVPN(ServerDetailsExpo details)
    {
        String pkg = getActivity().getPackageName();

        String ipAddr=details.getServerDomain();
        int port=details.getPort();
        ConnectActivityExpo.AuthKey=details.getUserName();
        ConnectActivityExpo.AuthPass=details.getPassword();
        VpnProfile profile = ProfileManager.create(ipAddr + ":" + port);
        Log.e("pkg",""+pkg);
        Intent intent = new Intent(getActivity (), GrantPermissionsActivity.class);
        intent.putExtra(pkg + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);

        getActivity().startActivity(intent);

    }

    public void stopOpenconnect()
    {

        // Stops only when the connection state differs from DISCONNECTED, the value
        // mConnectionState starts with, and then also tells the activity.
        if (mConn.service.getConnectionState()!=OpenVpnService.DISCONNECTED)
        {
            mConn.service.stopVPN();
            ((ConnectActivityExpo)getActivity()).disconenctConnection(false);
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_server_list_fragment,container,false);
        return view;
    }

    /**
     * Assigns swipeRefreshLayout and serverListContainer, so it must run before setRecyclerView,
     * which uses both.
     */
    private void setEventListner(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = view.findViewById(R.id.list_view_server_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);

        floating_action_button = view.findViewById(R.id.floating_action_button);
        floating_action_button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Log.e("onClick", "floating_action_button" + isRefreshList);
            }
        });
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent=new Intent(getActivity(),OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        getActivity().bindService(intent,mConnection,Context.BIND_AUTO_CREATE);
        noServerText = view.findViewById(R.id.no_server_text);
        // Sets the empty-state label from whatever list is held now; setRecyclerView updates it
        // again after loading.
        if (serversDetailList.size() >0){
            noServerText.setVisibility(View.GONE);
        }else {
            noServerText.setVisibility(View.VISIBLE);
        }
        OmLogger.logger.info("ServerList","On view created");
        // Order matters: setRecyclerView needs the views that setEventListner looks up.
        setEventListner(view);
        setRecyclerView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");

        // stopVPN catches its own exceptions, so a service that was never bound does not stop the
        // rest of this cleanup.
        stopVPN();
        if (tp !=null){
            tp.stop();
        }
        // mConnection is set to null after unbinding, so a second pass here skips the unbind.
        if (mConnection !=null){
            getActivity().unbindService(mConnection);
            mConnection = null;
        }
        mConn.unbind();
    }

    /**
     * Call on the UI thread: runOnUiThread then runs the loader at once, so the adapter built
     * below gets the list just assigned. Also needs setEventListner to have run, since
     * serverListContainer and swipeRefreshLayout are used.
     */
    public void setRecyclerView(){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerConfigExpo serverConfigExpo = InformationExpo.fetchServerConfig(getContext());

                // A null config leaves the current list in place, so the adapter shows the
                // previous servers.
                if (serverConfigExpo != null) {
                    OmLogger.logger.info("ServerList","ServerConfig not null");
                    // With networkStatus 1 the servers are copied into a new list that holds the
                    // same ServerDetailsExpo objects; otherwise the config's own list is used.
                    if (ConnectActivityExpo.networkStatus == 1) {
                        ArrayList<ServerDetailsExpo> serverList = new ArrayList<>();
                        for (int i = 0; i < serverConfigExpo.servers.size(); i++) {
                            serverList.add(serverConfigExpo.servers.get(i));
                        }
                        serversDetailList = serverList;
                    } else {
                        serversDetailList = serverConfigExpo.servers;
                    }
                    OmLogger.logger.info("ServerList","Server Detail size =="+serversDetailList.size());
                }
                // noServerText stays null until onViewCreated has looked it up.
                if (noServerText != null) {
                    if (serversDetailList.size() > 0) {
                        noServerText.setVisibility(View.GONE);
                    } else {
                        noServerText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // A new adapter is built on every call, holding a reference to the list assigned above.
        mAdapter = new ServerListAdapterOLD(getActivity(),serversDetailList);

        mLayoutManager=new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);

        // Ends the swipe spinner started by onRefresh.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Swipe refresh asks the activity for provisioning with no connection-state check, unlike the
     * button path; the spinner stays until setRecyclerView turns it off.
     */
    @Override
    public void onRefresh() {
        ((ConnectActivityExpo)getActivity()).sendProvisiningRequest();
    }

    /**
     * Shows an icon; slideOut hides one with INVISIBLE, which keeps its space in the row so the
     * other views do not move.
     */
    public void slideIn(View imageView){
        imageView.setVisibility(View.VISIBLE);

    }

    public void slideOut(View imageView){
        imageView.setVisibility(View.INVISIBLE);
    }

    /*------------------------------ Server List Adpater Class --------------------------------------------*/


    public  class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {

        private Context mContext;
        /**
         * Same object as serversDetailList when the adapter is built; a later reassignment of the
         * fragment's field reaches the adapter only through a new adapter.
         */
        private ArrayList<ServerDetailsExpo> list;

        public ServerListAdapterOLD(Context mContext, ArrayList<ServerDetailsExpo> list) {
            this.mContext = mContext;
            this.list = list;
        }


        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.server_list_item, viewGroup, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
            configureRow(holder, list.get(position), position);
        }


        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();    //ternary operation 'if', if true(?) 0 else(:) list size
        }

        /**
         * Binds one row and attaches its handlers. Each handler captures this bind's position; the
         * connect handlers read serversDetailList at that index, while the row text comes from the
         * adapter's list.
         */
        private void configureRow(final MyViewHolder holder, final ServerDetailsExpo server, final int position) {
            holder.getTvServerName().setText(server.getName());
            Log.d(TAG, "configureRow: "+server.getName());
            // Shows the zero-based position, so the third row shows 2.
            holder.getPositionText().setText(Integer.toString(position));

            holder.connectImage.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    slideOut(holder.connectImage);
                    // Checks run in order: an unexpired account with a current password starts the
                    // connection, and an expired validity is reported before a changed password.
                    if(!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                    startConnection(serversDetailList.get(position));
                }else if(prefManager.isValidityExpired()){
                    Toast.makeText(getActivity(),"Your validity expired",Toast.LENGTH_LONG).show();
                }else if(prefManager.isPasswordInvalid()){
                    Toast.makeText(getActivity(),"Password has changed,please logout and login again with changed password",Toast.LENGTH_LONG).show();
                }else {
                       Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                   }
                }


            });

            // Drops any connection, then tells the activity, passing false.
            holder.disconnectImage.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    disconnectConnection(false);
                    ((ConnectActivityExpo)getActivity()).disConencted(false);
                }
            });

            //keeps connect and disconnect layout visibility
            if (clickedPos == position){
                // Only one row can match clickedPos, so after a full rebind every other row
                // returns to the connect layout and white background.
                holder.connectLayout.setVisibility(View.GONE);
                holder.clickableRow.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.disconnect_layout));
                holder.disconnectLayout.setVisibility(View.VISIBLE);
            }else {
                holder.connectLayout.setVisibility(View.VISIBLE);
                holder.clickableRow.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                holder.disconnectLayout.setVisibility(View.GONE);
            }

            holder.connectLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {

                    // Same account checks as the connect icon. On success the row switches to its
                    // disconnect layout at once and the activity's refresh action is dimmed to
                    // half alpha.
                    if(!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {

                        holder.connectLayout.setVisibility(View.GONE);
                        holder.disconnectLayout.setVisibility(View.VISIBLE);
                        ((ConnectActivityExpo)getActivity()).actionRefresh.setAlpha(0.5f);
                        holder.clickableRow.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.disconnect_layout));
                        Log.d(TAG, "onClick: Connect"+prefManager.isValidityExpired());
                        // The current connection is dropped before the new one starts;
                        // startConnection also calls disconnectConnection(true) itself.
                        disconnectConnection(false);
                        ((ConnectActivityExpo)getActivity()).disConencted(false);

                        // Any server_mode other than "1" is stored as "0". server_mode must be
                        // non-null, or equals throws.
                        if (server.getServer_mode().equals("1")) {
                            prefManager.setVpnMode("1");//vpnmode 0 for local tunnel, 1 for openconnect
                        } else {
                            prefManager.setVpnMode("0");//vpnmode 0 for local tunnel, 1 for openconnect
                        }
                        // In mode "1" both startOpenconnectVPN and startConnection run;
                        // startConnection then skips the worker task, which is only for mode "0".
                        if (prefManager.getVpnMode().equals("1")) {
                            startOpenconnectVPN(server);
                        }
                        startConnection(serversDetailList.get(position));


                        // Recording the position and rebinding every row keeps only this row in
                        // its disconnect layout.
                        clickedPos = position;
                        notifyDataSetChanged();
                    }else if(prefManager.isValidityExpired()){
                        Toast.makeText(getActivity(),"Your validity expired",Toast.LENGTH_LONG).show();
                    }else if(prefManager.isPasswordInvalid()){
                        Toast.makeText(getActivity(),"Password has changed,please logout and login again with changed password",Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                    }

                }
            });

            // Restores the row and full alpha, drops the connection, and in mode "1" also stops
            // the OpenConnect service through stopOpenconnect. clickedPos goes back to -1 without
            // a rebind here; disconnectConnection posts one.
            holder.disconnectLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    ((ConnectActivityExpo)getActivity()).actionRefresh.setAlpha(1f);
                    holder.connectLayout.setVisibility(View.VISIBLE);
                    holder.disconnectLayout.setVisibility(View.GONE);
                    holder.clickableRow.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                    Log.d(TAG, "onClick: Disconnect");
                    disconnectConnection(false);

                    if (prefManager.getVpnMode().equals("1")) {
                        Log.e("disconenctConnection","dc");
                        stopOpenconnect();
                    }
                    ((ConnectActivityExpo)getActivity()).disConencted(false);

                    clickedPos = -1;
                }
            });

            // The connected server is matched by name, ignoring case, together with the state
            // CONNECTED; in both branches the connected label is hidden and the row content is
            // made transparent.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString()) && prefManager.getConnectionState() == ConnectActivityExpo.VPN_CONNECTION_STATE.CONNECTED) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.getConnectedText().setVisibility(View.GONE);
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.getConnectedText().setVisibility(View.GONE);
                    }
                });
            }
            // Icons show only on the selected row whose server is marked selected: disconnect if
            // that server is the stored connected one, connect otherwise. Every other row hides
            // both.
            if (position == selectedPosition) {
                if (server.isSelected) {
                    if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                        slideOut(holder.connectImage);
                        slideIn(holder.disconnectImage);
                    }else {
                        slideOut(holder.disconnectImage);
                        slideIn(holder.connectImage);
                    }
                } else {
                    slideOut(holder.disconnectImage);
                    slideOut(holder.connectImage);
                }

            } else {
                slideOut(holder.disconnectImage);
                slideOut(holder.connectImage);
            }
        }
    }

    /**
     * Holds the row's views, looked up once by id, so binding does not search the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvServerName;
        private ImageView connectImage;
        private ImageView disconnectImage;
        private TextView positionText;
        private RelativeLayout  clickableRow;
        private TextView connectedText;
        private LinearLayout clickedRowSideLine;
        private RelativeLayout rowContent, connectLayout, disconnectLayout;
        private boolean isServerSelected = false;
        private ImageView serverLogo;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            //Assgning id to the components
            tvServerName = itemView.findViewById(R.id.tv_server_name);
            positionText = itemView.findViewById(R.id.position_text);
            connectImage = itemView.findViewById(R.id.connect_button);
            disconnectImage = itemView.findViewById(R.id.disconnect_button);
            clickableRow = itemView.findViewById(R.id.clickable_row);
            connectedText = itemView.findViewById(R.id.connected_text);
            clickedRowSideLine = itemView.findViewById(R.id.clicked_row_side_line);
            rowContent = itemView.findViewById(R.id.row_content);
            connectLayout = itemView.findViewById(R.id.connect_layout);
            disconnectLayout = itemView.findViewById(R.id.disconnect_layout);
            serverLogo = itemView.findViewById(R.id.server_logo);
        }

        //getter methods

        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }

        @Override
        public void onClick(View view) {

        }
    }

    /*-------------------------- Set value from the server list ----------------------------*/

    public void startConnection(ServerDetailsExpo data){
        // disconnectConnection(true) cancels any worker, stops the VPN and tunnel and leaves the
        // state CONNECTING before the new server is recorded.
        disconnectConnection(true);

        prefManager.setConnectionWithServer(data.getName());
        // Carries what the tunnel and config steps need: address, port, protocol, SNI list and
        // certificate.
        SelectedServerExpo server =new SelectedServerExpo(data.getIp(),data.getPort(),data.getProtocol(),data.getSniList(),data.getCertificate());
        StudioExpo.log(TAG, "startConnection: ServerDetails:- " +data.getIp()+" port:- "+data.getPort()+" sniList:- "+data.getSniList()+" Protocol:- " +data.getProtocol()+" Certificate:- "+data.getCertificate());

        // Only mode "0" runs executeTask. Mode "1" relies on startOpenconnectVPN, and
        // startQuickConnection uses whichever mode was stored last.
        if (prefManager.getVpnMode().equals("0")) {
            createWorkerAsyncTask(server, getActivity(), CredentialCheckExpo.RequestType.SELECTED_SERVER);
        }
        // The state becomes CONNECTING and the activity gets the server name right away, before
        // the background work finishes.
        prefManager.setConnectionState(ConnectActivityExpo.VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivityExpo) getActivity()).connecting(data.getName(),0);
    }

    /*---------------------------------------- TCP and Local TCP handling ---------------------------------- */

    private void stopVPN() {
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        // ProfileManager is told first. If mService is null because the bind has not completed,
        // the call on it throws and the exception is caught, so only that first step happens.
        try {

            de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the current attempt or connection and clears all selection state. isConnecting
     * true leaves the stored state CONNECTING instead of NOT_CONNECTED, as startConnection needs.
     * Each saved index must still be valid in serversDetailList.
     */
    public void disconnectConnection(boolean isConnecting) {
        if (workerAsyncTask != null) {
            workerAsyncTask.cancel(true);
        }
        if (prevSelectedPosition != -1) {
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        }
        if (selectedPosition != -1) {
            serversDetailList.get(selectedPosition).setSelected(false);
        }
        prevSelectedPosition = -1;
        selectedPosition = -1;
        prefManager.setConnectionState(ConnectActivityExpo.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");
        selectedPosition = -1;
        imageType = 0;
        // Posted to the list's UI thread queue, so the rebind runs there even when this method is
        // called from another thread.
        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        stopVPN();
        if (tp != null) {
            tp.stop();
        }
        if (isConnecting) {
            prefManager.setConnectionState(ConnectActivityExpo.VPN_CONNECTION_STATE.CONNECTING);
        }
    }


    /**
     * Clears row selection after a connection succeeds and refreshes the rows, leaving the stored
     * connection state alone.
     */
    public void connectionConnected() {
        if (prevSelectedPosition != -1) {
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        }
        if (selectedPosition != -1) {
            serversDetailList.get(selectedPosition).setSelected(false);
        }
        prevSelectedPosition = -1;
        selectedPosition = -1;
        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs on the worker thread. Only SELECTED_SERVER is handled; other request types do nothing.
     */
    public void executeTask(SelectedServerExpo server, Context ctx, CredentialCheckExpo.RequestType requestType) {
        if (requestType == CredentialCheckExpo.RequestType.SELECTED_SERVER) {

            ConfigExpo config = new ConfigExpo();

            config.setLocalIp("0.0.0.0");
            randomGenerator = new Random();
            // nextInt(19) gives 0 to 18, so the port is 1196 to 1214; for example a draw of 4
            // gives 1195+4+1 = 1200. configureAndStartVpn points the tunnel-based configs at this
            // port.
            config.setLocalPort(1195+randomGenerator.nextInt(19)+1);
            config.setClientChildCount(1);
            config.setClientMppc(20000);
            config.setRemoteIp(server.ip);
            config.setRemotePort(server.port);
            // Only the first SNI entry is used. An empty list, as a direct server may have, gives
            // no SNI.
            config.setSni(server.sniList.isEmpty() ? null : server.sniList.get(0));


            // protocols 5 and 6 connect directly, all others go through a local TLS tunnel
            if (server.protocol != 5 && server.protocol != 6) {
                OmLogger.logger.info(TAG,"InLocalTunnel");
                // Only one tunnel is kept: the previous one is stopped before tp is replaced.
                if (null != tp) {
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }

                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " + config.getSni());


                // The proxy gets the random local port, the remote address and port, and the SNI
                // chosen above.
                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(), "", "", config.getSni(), ctx);
                try {
                    // A failure to serve is only logged, and the VPN config is still built below.
                    tp.serve();
                } catch (Exception e) {
                    OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
                }


            }

            // Runs for every protocol; for 5 and 6 no tunnel was started.
            configureAndStartVpn(server, config, ctx, server.cert);

        }

    }

    private void createWorkerAsyncTask(final SelectedServerExpo server, final Context ctx,
                                       final CredentialCheckExpo.RequestType requestType) {

        // With no worker stored, a new one is created and started. Otherwise the stored one is
        // cancelled, cleared and this method called again, which then takes the first branch, so
        // the recursion is one level deep.
        if (workerAsyncTask == null) {

            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {

                @Override
                protected void onCancelled(Integer result) {
                    super.onCancelled(result);
                    Log.d("AsynkTask", "Oncancelled ==" + result);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                @Override
                protected Integer doInBackground(Object... objects) {

                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    // executeTask runs off the UI thread; the result is not used, so null is
                    // returned.
                    executeTask(server, ctx, requestType);

                    return null;
                }
            };
            workerAsyncTask.execute();
        } else {
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(server, ctx, requestType);
        }

    }

    //configure and start VPN
    private void configureAndStartVpn(SelectedServerExpo server, ConfigExpo config, Context ctx, String caCrt) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        String configText;
        try {
            // Direct TCP: the server address and port go into the config, and the remote address
            // is also passed as the excluded route.
            if (server.protocol == 6) {

                ClientConfigExpo clientConfig = new ClientConfigExpo();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(server.port);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp(server.ip);
                clientConfig.setSubnet("255.255.255.0");
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);
                StringBuilder confileTcp = clientConfig.createConfig(ctx, caCrt);
                Log.d(TAG, "configureAndStartVpn: InTcp");
                configText = confileTcp.toString();
                OmLogger.logger.debug("HomeActivity", "ng == " + configText);
                // A non-blank config is parsed, saved as a profile and launched; a blank one falls
                // back to the profile saved earlier under ConstantsExpo.VPN_PROFILE_NAME.
                if (configText != null && configText.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vpnProfileTcp = saveProfile(configText.getBytes(),ctx);
                    // saveProfile returns null on a parse or save failure, and then nothing
                    // starts.
                    if(vpnProfileTcp!=null){
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpnProfileTcp,ctx);
                    }
                }else {
                    startVPN(ctx);
                }

            } else if (server.protocol == 5) {
                // Same as protocol 6 but over UDP.
                ClientConfigExpo clientConfig = new ClientConfigExpo();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("udp");
                clientConfig.setLocalPort(server.port);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setSubnet("255.255.255.0");
                clientConfig.setIp(server.ip);
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);


                StringBuilder confileUdp = clientConfig.createConfig(ctx, caCrt);

                configText = confileUdp.toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + configText);
                if (configText != null && configText.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vpnProfileUdp = saveProfile(configText.getBytes(),ctx);
                    if(vpnProfileUdp!=null){
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpnProfileUdp,ctx);
                    }
                }else {
                    startVPN(ctx);
                }

            } else if ((server.protocol == 1 || server.protocol == 2) && server.cert != null) {
                // This branch builds its config with createConfigWithCa. Unlike the other branches,
                // an empty config here starts nothing.
                Log.e("inside ", "protocol tls");
                ClientConfigExpo clientConfig = new ClientConfigExpo();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(1195);
                clientConfig.setSubnet("255.255.255.255");
                clientConfig.setVerbLevel(3);
                clientConfig.setIp("127.0.0.1");
                clientConfig.setLocalPort(config.getLocalPort());
                clientConfig.setExcludedRoutes(config.getRemoteIp());

                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);

                StringBuilder confileTls = clientConfig.createConfigWithCa(ctx, caCrt);
                configText = confileTls.toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + configText);
                if (configText != null && configText.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vpnProfileTls = saveProfile(configText.getBytes(), ctx);

                    if (vpnProfileTls != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpnProfileTls, ctx);
                    }
                }
            }else {
                // Every other protocol, including 1 or 2 without a certificate, is also aimed at
                // the local tunnel, with the same blank-config fallback as protocols 5 and 6.
                ClientConfigExpo clientConfig = new ClientConfigExpo();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(1195);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setSubnet("255.255.255.255");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp("127.0.0.1");
                clientConfig.setLocalPort(config.getLocalPort());
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);

                StringBuilder confile = clientConfig.createConfig(ctx, caCrt);
                configText = confile.toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + configText);
                if (configText != null && configText.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vpnProfile = saveProfile(configText.getBytes(),ctx);
                    if(vpnProfile!=null){
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpnProfile,ctx);
                    }
                }else {
                    startVPN(ctx);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches LaunchVPNExpo with the profile's UUID as an extra; ctx must be able to start an
     * activity, and here it is the fragment's activity passed down from startConnection.
     */
    public void startVPN(de.blinkt.openvpn.VpnProfile vpnProfile, Context ctx) {
        Intent intent = new Intent(ctx, LaunchVPNExpo.class);
        intent.putExtra("com.expo.example.shortcutProfileUUID", vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }
    /**
     * Looks up the profile saved under ConstantsExpo.VPN_PROFILE_NAME and returns without starting
     * anything when none exists, for example before any config was ever saved.
     */
    private void startVPN(Context ctx){
        de.blinkt.openvpn.VpnProfile vp = de.blinkt.openvpn.core.ProfileManager.getInstance(ctx).getProfileByName(ConstantsExpo.VPN_PROFILE_NAME);
        if (vp == null)
            return;

        Intent intent = new Intent(ctx, LaunchVPNExpo.class);
        intent.putExtra("com.expo.example.shortcutProfileUUID", vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }
    /**
     * Parses the config text with the OpenVPN ConfigParser, names the profile, adds it and saves
     * both it and the profile list. Any parse or save exception gives null.
     */
    private de.blinkt.openvpn.VpnProfile saveProfile(byte[] configText, Context ctx) {
        ConfigParser cp = new ConfigParser();
        try {
            // InputStreamReader without a charset decodes with the platform default, the same
            // charset getBytes() used to produce the bytes.
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(configText));
            cp.parseConfig(isr);
            de.blinkt.openvpn.VpnProfile vp = cp.convertProfile();

            de.blinkt.openvpn.core.ProfileManager vpl = de.blinkt.openvpn.core.ProfileManager.getInstance(ctx);
            // Every saved profile gets this same name, which is what the context-only startVPN
            // looks up.
            vp.mName = ConstantsExpo.VPN_PROFILE_NAME;
            vpl.addProfile(vp);
            vpl.saveProfile(ctx, vp);
            vpl.saveProfileList(ctx);

            return vp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks a server uniformly at random, for example 5 servers give an index from 0 to 4, and
     * connects with whatever VPN mode is stored; an empty list only shows a toast.
     */
    public void startQuickConnection(){

        if (serversDetailList.size() > 0){
            randomGenerator = new Random();
            int selectedRand = randomGenerator.nextInt(serversDetailList.size());
            startConnection(serversDetailList.get(selectedRand));
        }else {
            Toast.makeText(getActivity(),"Server list is empty",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Called when provisioning completes. Everything runs on the UI thread, so setRecyclerView's
     * own runOnUiThread runs at once.
     */
    public void gotProvisiongResponse(){
        Log.e("ServerList","Setting recycle view");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (noServerText == null){
                    // view is assigned in onCreateView, so this lookup needs the view to have been
                    // created.
                    noServerText = view.findViewById(R.id.no_server_text);
                }
                // Label set from the list held before the reload; setRecyclerView sets it again
                // from the new list.
                if (serversDetailList.size() > 0){
                    noServerText.setVisibility(View.GONE);
                }else {
                    noServerText.setVisibility(View.VISIBLE);
                }
                setRecyclerView();
                // Posts one more rebind after the new adapter is attached.
                serverListContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }


}
