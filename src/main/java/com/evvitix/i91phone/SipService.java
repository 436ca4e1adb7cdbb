/*
 * Runs a SIP user agent on the JAIN SIP stack. It registers the stored account with digest
 * credentials and keeps the registration refreshed, places, answers, holds and ends one call at a
 * time, and can fetch the account from a SOAP provisioning service. Every input becomes a Message
 * on one HandlerThread: the activity's numbered requests through the Messenger, SipListener
 * callbacks from the stack's threads, the register timer and ringer-mode broadcasts. Because of
 * this, these handlers never run concurrently with each other. Results go to each client Messenger
 * as numbered messages with Bundles, while PhoneConfigurationManager holds the user status that
 * registration moves between 301, 302 and 303 and provisioning sets to 304 or 305.
 */
package com.evvitix.i91phone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Owns the SIP account and the calls and talks to MainActivity through SipServiceConnector's
 * Messenger. Activity requests, SIP events and timers are all handled in order on one worker
 * thread, so no network work runs on the main thread.
 */
public class SipService extends Service implements SipListener {

    private static final String TAG = ".SipService";

    /** Read by DialpadFragment, which raises its proximity threshold on some devices. */
    public static String deviceManufacturer = Build.MANUFACTURER;

    // internal messages, beside the activity's requests 201 to 217
    private static final int SIP_REQUEST = 1;
    private static final int SIP_RESPONSE = 2;
    private static final int SIP_TIMEOUT = 3;
    /**
     * REGISTER_TIMER serves as both the periodic refresh and the reconnect retry; every place that
     * schedules it with a delay removes pending ones first, so at most one is queued.
     */
    private static final int REGISTER_TIMER = 4;
    private static final int RINGER_MODE_CHANGED = 5;

    /**
     * The refresh comes at half of what the registrar grants, for example after 150 s when 300 is
     * granted.
     */
    private static final int REGISTER_EXPIRES = 300; // seconds asked of the registrar
    private static final int RECONNECT_DELAY = 3000; // ms between reconnect attempts
    // There is no media engine here: the SDP names this port and the enabled codecs.
    private static final int RTP_PORT = 4000;

    /**
     * The tags read from the provisioning answer in authorize; each becomes a key of the stored
     * account, with null for a tag the answer lacks.
     */
    private static final String[] ACCOUNT_KEYS = {
        PhoneConfigurationManager.SIP_SERVER, PhoneConfigurationManager.SIP_PORT,
        PhoneConfigurationManager.SIP_USERNAME, PhoneConfigurationManager.SIP_PASSWORD,
        PhoneConfigurationManager.SIP_AUTHNAME, PhoneConfigurationManager.SIP_DOMAIN};

    private HandlerThread workerThread;
    private Handler handler;
    private Messenger messenger;
    /**
     * Holds the reply Messengers of clients that sent 201; it changes only on the worker thread,
     * including when send drops a client whose process is gone.
     */
    private final ArrayList<Messenger> clients = new ArrayList<Messenger>();

    private PhoneConfigurationManager config;
    private PhoneNotificationManager notificationManager;
    private AudioManager audioManager;
    private RingtonePlayer ringtonePlayer;
    private RingbacktonePlayer ringbacktonePlayer;
    private CallSession callSession;
    /**
     * Set when a failed registration should be retried; registered() and signOut clear it, and
     * clients receive it in snapshots and the 101 to 103 messages.
     */
    private boolean shouldReconnect;

    private final Random random = new Random();
    private SipStack sipStack;
    private SipProvider sipProvider;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    private String localIp;
    private int localPort;
    private CallIdHeader registerCallId;
    /**
     * Rises before every REGISTER, including the challenged retry and the unregister; startStack
     * makes a new Call-ID but does not reset this counter.
     */
    private long registerCSeq;
    /**
     * Holds the Expires value of the last REGISTER sent; 0 marks an unregister, whose answers are
     * only logged and whose timeouts are ignored.
     */
    private int registerExpires;
    /**
     * Records whether the last REGISTER already carried credentials, so a second 401 counts as a
     * failure instead of starting another challenge round.
     */
    private boolean registerAuthSent;

    // the current call
    private long sessionIds;
    /**
     * Set only for an outgoing call and cleared by endCall; onResponse and onTimeout compare
     * against it to ignore answers for a call that has ended.
     */
    private ClientTransaction inviteTransaction;
    /**
     * Set only for an incoming call; its being non-null is what makes hangUp decline and a CANCEL
     * end the call.
     */
    private ServerTransaction inviteServerTransaction;
    /**
     * The To-tag given to every response on the incoming INVITE, so the 180, the 200 and any final
     * error all name the same dialog.
     */
    private String localTag;
    /**
     * The current call's dialog; BYE, the hold re-INVITE and DTMF INFO are all built from it, so
     * those actions need it set.
     */
    private Dialog dialog;

    /** The phone's ringer mode changed: handed on to the worker thread. */
    private final BroadcastReceiver ringerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread; posting to the worker keeps the check of the call state on
            // the thread that changes it.
            handler.sendEmptyMessage(RINGER_MODE_CHANGED);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");

        config = PhoneConfigurationManager.getInstance(this);
        config.loadConfiguration();
        notificationManager = PhoneNotificationManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ringtonePlayer = new RingtonePlayer(this);
        ringbacktonePlayer = new RingbacktonePlayer(this);
        callSession = new CallSession(this);

        // The thread must be started before getLooper, which the handler and the messenger both
        // depend on.
        workerThread = new HandlerThread("SipService");
        workerThread.start();
        handler = new IncomingHandler(workerThread.getLooper());
        messenger = new Messenger(handler);
        registerReceiver(ringerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

        // The account was registered when the service last ran: sign it in again.
        if (config.getUserStatus() == 303) {
            shouldReconnect = true;
            config.updateUserStatus(302);
            handler.sendEmptyMessage(REGISTER_TIMER);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same Messenger; a client still has to send 201 with its replyTo
        // before it receives anything.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        unregisterReceiver(ringerModeReceiver);
        // Quitting the looper drops messages not yet handled, including a queued REGISTER_TIMER;
        // the stack is then stopped on the calling thread.
        workerThread.quit();
        // The two tone players run their own threads, which they expose as ringerThread, so those
        // are quit here as well.
        ringtonePlayer.ringerThread.quit();
        ringbacktonePlayer.ringerThread.quit();
        stopStack();
        super.onDestroy();
    }

    private class IncomingHandler extends Handler {

        IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage: " + msg.what);
            // The Bundle is read for every message; internal messages carry their payload in obj
            // instead.
            Bundle b = msg.getData();
            // Any exception from one message is logged and dropped, so the worker keeps handling
            // the next message.
            try {
                switch (msg.what) {
                    case SIP_REQUEST:
                        onRequest((ServerTransaction) msg.obj);
                        break;
                    case SIP_RESPONSE:
                        onResponse((ResponseEvent) msg.obj);
                        break;
                    case SIP_TIMEOUT:
                        onTimeout((ClientTransaction) msg.obj);
                        break;
                    case REGISTER_TIMER:
                        sendRegister(REGISTER_EXPIRES, null);
                        break;
                    case RINGER_MODE_CHANGED:
                        // only an incoming call that rings follows the ringer mode
                        if (inviteServerTransaction != null
                            && callSession.getStatus() == CallSession.CALL_STATUS_RINGING) {
                            ringtonePlayer.updateRingerMode();
                        }
                        break;
                    case 201:
                        // The client is added before its first snapshot, so it also gets later
                        // broadcasts; sending 201 twice adds it twice, and 202 then removes only
                        // one entry.
                        clients.add(msg.replyTo);
                        send(msg.replyTo, 100, snapshot());
                        break;
                    case 202:
                        clients.remove(msg.replyTo);
                        break;
                    case 203:
                        // The stored account is replaced before registration starts, so the new
                        // stack and every request read the new values.
                        config.updateUserConfiguration(
                            (HashMap<String, String>) b.getSerializable("userConfig"));
                        startRegistration();
                        break;
                    case 204:
                    // 204 and 214 both sign out.
                    case 214:
                        signOut();
                        break;
                    case 205:
                        placeCall(b.getString("destination"));
                        break;
                    case 206:
                        hangUp();
                        break;
                    case 207:
                        answer();
                        break;
                    case 208:
                    case 209:
                        // 208 holds the call and 209 resumes it.
                        setHold(msg.what == 208);
                        break;
                    case 210:
                    case 211:
                        // 210 turns the speaker on and 211 off; both the platform setting and
                        // CallSession's flag change before the snapshot goes out.
                        audioManager.setSpeakerphoneOn(msg.what == 210);
                        callSession.setSpeaker(msg.what == 210);
                        send(110, snapshot());
                        break;
                    case 212:
                    case 213:
                        // 212 mutes and 213 unmutes, in the same way as the speaker.
                        audioManager.setMicrophoneMute(msg.what == 212);
                        callSession.setMute(msg.what == 212);
                        send(110, snapshot());
                        break;
                    case 215:
                        // Codec settings are read whenever an SDP is built, so a change affects
                        // the next INVITE, answer or re-INVITE, not the media already agreed.
                        config.updateSettingItem(b.getInt("code"), b.getBoolean("enabled"));
                        send(110, snapshot());
                        break;
                    case 216:
                        sendDtmf(b.getString("dtmf"));
                        break;
                    case 217:
                        authorize((HashMap<String, String>) b.getSerializable("soapCredentials"));
                        break;
                    default:
                        Log.v(TAG, "Unhandled message: " + msg.what);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "message " + msg.what + " failed", e);
            }
        }
    }

    /* ------------------------------- */
    /* Messages to the activity */
    /* ------------------------------- */

    private Bundle snapshot() {
        // The full state, sent after 201 and as message 110 after each change; serviceReady is
        // true only between startStack and stopStack.
        Bundle b = new Bundle();
        // ready once the SIP stack runs
        b.putBoolean("serviceReady", sipProvider != null);
        b.putSerializable("userConfig", config.getConfiguredUser());
        b.putSerializable("currentCall", callSession.getSerializable());
        b.putSerializable("settings", config.getConfiguredSettings());
        b.putInt("userStatus", config.getUserStatus());
        b.putBoolean("shouldReconnect", shouldReconnect);
        return b;
    }

    /**
     * Carries only the reconnect flag, for the registration outcome messages 101, 102 and 103.
     */
    private Bundle reconnectFlag() {
        Bundle b = new Bundle();
        b.putBoolean("shouldReconnect", shouldReconnect);
        return b;
    }

    private Bundle currentCall() {
        Bundle b = new Bundle();
        b.putSerializable("currentCall", callSession.getSerializable());
        return b;
    }

    private void send(int what, Bundle data) {
        // Iterates over a copy because sending to a client whose process is gone removes it from
        // clients during the loop.
        for (Messenger client : new ArrayList<Messenger>(clients)) {
            send(client, what, data);
        }
    }

    private void send(Messenger client, int what, Bundle data) {
        // Only what and data are set on the message, so a client has no replyTo to answer on.
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            // the activity is gone
            clients.remove(client);
        }
    }

    /* ------------------------------- */
    /* Provisioning web service */
    /* ------------------------------- */

    /**
     * Asks the provisioning web service for the SIP account of the web service user.
     */
    private void authorize(HashMap<String, String> credentials) {
        // Status 304 and a snapshot go out before the blocking HTTP exchange, which can hold the
        // worker for up to the connect and read timeouts of 10 s each; no other message is handled
        // meanwhile.
        config.updateUserStatus(304);
        send(110, snapshot());

        String wsUser = credentials.get(PhoneConfigurationManager.WS_USER);
        String wsPass = credentials.get(PhoneConfigurationManager.WS_PASS);
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + "<authorize><WS_USER>" + TextUtils.htmlEncode(wsUser) + "</WS_USER>"
            + "<WS_PASS>" + TextUtils.htmlEncode(wsPass) + "</WS_PASS></authorize>"
            + "</soap:Body></soap:Envelope>";
        Document answer = null;
        try {
            HttpURLConnection connection = (HttpURLConnection)
                new URL(getString(R.string.provisioning_url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "authorize");
            OutputStream out = connection.getOutputStream();
            out.write(envelope.getBytes("UTF-8"));
            out.close();
            // a SOAP fault comes with status 500
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Only a 200 body is parsed; any other status, a connection error or an unparsable
                // body leaves answer null.
                answer = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(connection.getInputStream());
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "provisioning web service unreachable", e);
        }

        // On failure the status becomes 301 and clients get 111 with an empty Bundle; the stored
        // account is left as it was.
        if (answer == null) {
            config.updateUserStatus(301);
            send(111, new Bundle());
            return;
        }
        // Built fresh from the six account tags plus the web service user and password, so a tag
        // the answer lacks is put as null.
        HashMap<String, String> account = new HashMap<String, String>();
        for (String key : ACCOUNT_KEYS) {
            account.put(key, text(answer, key));
        }
        account.put(PhoneConfigurationManager.WS_USER, wsUser);
        account.put(PhoneConfigurationManager.WS_PASS, wsPass);
        config.updateUserConfiguration(account);
        config.updateUserStatus(305);
        // parseBoolean is true only for "true" in any case; a missing tag gives null and therefore
        // false.
        boolean liberado = Boolean.parseBoolean(text(answer, "liberado"));
        Bundle b = new Bundle();
        b.putSerializable("userConfig", config.getConfiguredUser());
        b.putBoolean("liberado", liberado);
        send(112, b);
        // The user is not shown the SIP fields of an account that is not liberado.
        if (!liberado) {
            startRegistration();
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        // Returns the text of the first element with that tag anywhere in the document, whatever
        // its nesting; it returns null when there is none.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    /* ------------------------------- */
    /* Registration */
    /* ------------------------------- */

    private void startStack() throws Exception {
        // Builds a fresh stack whose outbound proxy is server:port/udp taken from the stored
        // account, for example server s and port 5060 give s:5060/udp.
        HashMap<String, String> user = config.getConfiguredUser();
        localIp = PhoneNetworkManager.getInstance(this).getLocalIP(false);

        SipFactory factory = SipFactory.getInstance();
        // The factory keeps every stack by name; a new account needs a new stack.
        factory.resetFactory();
        // gov.nist selects the implementation that the following create calls return.
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "i91phone");
        properties.setProperty("javax.sip.OUTBOUND_PROXY",
            user.get(PhoneConfigurationManager.SIP_SERVER) + ":"
                + user.get(PhoneConfigurationManager.SIP_PORT) + "/udp");
        sipStack = factory.createSipStack(properties);
        addressFactory = factory.createAddressFactory();
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();

        // the stack takes no port 0: ask the system for a free one
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(localIp));
        // The socket is bound to localIp, so the port is free on that address; it is closed before
        // the stack binds the same port.
        localPort = socket.getLocalPort();
        socket.close();
        ListeningPoint listeningPoint = sipStack.createListeningPoint(localIp, localPort, "udp");
        sipProvider = sipStack.createSipProvider(listeningPoint);
        // This service receives all stack events; one Call-ID is made per stack and reused for
        // every REGISTER on it, refreshes and the unregister included.
        sipProvider.addSipListener(this);
        registerCallId = sipProvider.getNewCallId();
    }

    /**
     * Does nothing to the stack when none exists; clearing sipProvider is what snapshot reports as
     * not ready and what makes the next sendRegister build a new stack.
     */
    private void stopStack() {
        if (sipStack != null) {
            sipStack.stop();
        }
        sipStack = null;
        sipProvider = null;
    }

    /**
     * Registers the stored account on a new stack.
     */
    private void startRegistration() {
        // Drops any queued refresh or retry, so none fires against the stack being replaced.
        handler.removeMessages(REGISTER_TIMER);
        // Stopping first forces sendRegister to build a stack from the current account.
        stopStack();
        config.updateUserStatus(302);
        send(110, snapshot());
        sendRegister(REGISTER_EXPIRES, null);
    }

    /**
     * Sends a REGISTER; with a challenge it carries the digest answer. Expires 0 unregisters.
     */
    private void sendRegister(int expires, Response challenge) {
        try {
            // The stack is built here whenever none exists, as after onCreate or
            // startRegistration.
            if (sipProvider == null) {
                startStack();
            }
            HashMap<String, String> user = config.getConfiguredUser();
            // The Request-URI is sip:domain with no user part.
            SipURI registrar = addressFactory.createSipURI(
                null, user.get(PhoneConfigurationManager.SIP_DOMAIN));
            // To equals From, which is the account's own address; the CSeq rises by one per
            // REGISTER, for example 1 and then 2 for the challenged retry.
            Request request = newRequest(registrar, Request.REGISTER, registerCallId,
                ++registerCSeq, localAddress());
            request.addHeader(headerFactory.createExpiresHeader(expires));
            if (challenge != null) {
                request.addHeader(authorization(request, challenge));
            }
            // Recorded before sending, so the response and timeout handlers know whether this was
            // an unregister and whether credentials were already tried.
            registerExpires = expires;
            registerAuthSent = challenge != null;
            sipProvider.getNewClientTransaction(request).sendRequest();
        } catch (Exception e) {
            Log.e(TAG, "REGISTER not sent", e);
            // A failed unregister is only logged, while a failed register goes through
            // registerFailed to retry or give up.
            if (expires > 0) {
                registerFailed();
            }
        }
    }

    /**
     * Ignores provisional answers. The first 401 is retried once with credentials at the same
     * Expires, even for an unregister. Any other answer to an unregister is only logged, a 2xx
     * registers, and anything else fails. Example: 401 without credentials leads to a retry, and
     * then 200 leads to registered() while 403 leads to registerFailed().
     */
    private void onRegisterResponse(Response response) {
        int code = response.getStatusCode();
        if (code < 200) {
            return;
        }
        if (code == Response.UNAUTHORIZED && !registerAuthSent) {
            sendRegister(registerExpires, response);
        } else if (registerExpires == 0) {
            Log.v(TAG, "unregistered: " + code);
        } else if (code < 300) {
            registered(response);
        } else {
            registerFailed();
        }
    }

    private void registered(Response response) {
        ExpiresHeader expires = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        // Uses the response's Expires header if present, otherwise the value asked for; a granted
        // 120 schedules the refresh in 120 * 500 ms = 60 s.
        int granted = expires != null ? expires.getExpires() : registerExpires;
        // refresh halfway through the registration
        handler.removeMessages(REGISTER_TIMER);
        handler.sendEmptyMessageDelayed(REGISTER_TIMER, granted * 500L);

        // A refresh of an account that is already registered changes nothing visible: clients get
        // no 101 and no notification is shown.
        boolean refresh = config.getUserStatus() == 303;
        shouldReconnect = false;
        config.updateUserStatus(303);
        if (!refresh) {
            send(101, reconnectFlag());
            notificationManager.notify(getString(R.string.registered));
        }
    }

    /**
     * A registration that fails while registered, or while reconnecting, is tried again until it
     * succeeds or the user cancels.
     */
    private void registerFailed() {
        // For example, a refresh that gets 403 while the status is 303 becomes status 302 with a
        // retry in 3 s, while a first sign-in that fails goes to 301 and 102 without a retry.
        if (shouldReconnect || config.getUserStatus() == 303) {
            shouldReconnect = true;
            config.updateUserStatus(302);
            send(110, snapshot());
            handler.removeMessages(REGISTER_TIMER);
            handler.sendEmptyMessageDelayed(REGISTER_TIMER, RECONNECT_DELAY);
        } else {
            config.updateUserStatus(301);
            send(102, reconnectFlag());
        }
    }

    /**
     * Disconnect (204) and cancel reconnect (214): stop the retries and unregister.
     */
    private void signOut() {
        // The timer is removed first, so a queued reconnect cannot register again after sign-out.
        handler.removeMessages(REGISTER_TIMER);
        shouldReconnect = false;
        if (sipProvider != null) {
            // Unregisters only while a stack exists, and the stack stays up afterwards; the status
            // becomes 301 either way.
            sendRegister(0, null);
        }
        config.updateUserStatus(301);
        notificationManager.cancel();
        send(103, reconnectFlag());
    }

    /**
     * Computes the digest as MD5(HA1:nonce:HA2), with HA1 = MD5(authname:realm:password) and HA2 =
     * MD5(method:request-URI). The auth name falls back to the username when SIP_AUTHNAME is
     * empty, and the realm and nonce are copied from the challenge.
     */
    private AuthorizationHeader authorization(Request request, Response challenge)
        throws Exception {
        WWWAuthenticateHeader www =
            (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME);
        HashMap<String, String> user = config.getConfiguredUser();
        String authName = user.get(PhoneConfigurationManager.SIP_AUTHNAME);
        if (authName.isEmpty()) {
            authName = user.get(PhoneConfigurationManager.SIP_USERNAME);
        }
        String ha1 = md5(authName + ":" + www.getRealm() + ":"
            + user.get(PhoneConfigurationManager.SIP_PASSWORD));
        // The request URI used here is also set into the header, so the registrar hashes the same
        // string.
        String ha2 = md5(request.getMethod() + ":" + request.getRequestURI());

        AuthorizationHeader authorization = headerFactory.createAuthorizationHeader("Digest");
        authorization.setUsername(authName);
        authorization.setRealm(www.getRealm());
        authorization.setNonce(www.getNonce());
        authorization.setURI(request.getRequestURI());
        authorization.setAlgorithm("MD5");
        authorization.setResponse(md5(ha1 + ":" + www.getNonce() + ":" + ha2));
        return authorization;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // Formats the digest as an unsigned number in hex, zero-padded to 32 digits, so a digest
        // whose first byte is below 0x10 keeps its leading zero.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /* ------------------------------- */
    /* SIP messages */
    /* ------------------------------- */

    private Address localAddress() throws Exception {
        // The address is sip:username@domain with no display name; it is used as From on every
        // request and as To on REGISTER.
        HashMap<String, String> user = config.getConfiguredUser();
        return addressFactory.createAddress(addressFactory.createSipURI(
            user.get(PhoneConfigurationManager.SIP_USERNAME),
            user.get(PhoneConfigurationManager.SIP_DOMAIN)));
    }

    private ContactHeader contact() throws Exception {
        SipURI uri = addressFactory.createSipURI(
            config.getConfiguredUser().get(PhoneConfigurationManager.SIP_USERNAME), localIp);
        uri.setPort(localPort);
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    private Request newRequest(URI uri, String method, CallIdHeader callId, long cseq, Address to)
        throws Exception {
        ArrayList<ViaHeader> via = new ArrayList<ViaHeader>();
        via.add(headerFactory.createViaHeader(localIp, localPort, "udp", null));
        Request request = messageFactory.createRequest(uri, method, callId,
            headerFactory.createCSeqHeader(cseq, method),
            headerFactory.createFromHeader(localAddress(), Integer.toHexString(random.nextInt())),
            headerFactory.createToHeader(to, null), via,
            headerFactory.createMaxForwardsHeader(70));
        request.addHeader(contact());
        return request;
    }

    private ContentTypeHeader sdpType() throws Exception {
        return headerFactory.createContentTypeHeader("application", "sdp");
    }

    /**
     * The RTP payload codes of the enabled audio codecs, in the settings' order.
     */
    private ArrayList<String> enabledCodecs() {
        // The output follows the order of getConfiguredSettings, so that list's order is the
        // preference order on the m-line; the list is empty when no audio codec is enabled.
        ArrayList<String> formats = new ArrayList<String>();
        for (SettingItem item : config.getConfiguredSettings()) {
            if (item.type.equals("audio") && item.enabled) {
                formats.add(String.valueOf(item.code));
            }
        }
        return formats;
    }

    private String sdp(List<String> formats, String direction) throws Exception {
        SdpFactory factory = SdpFactory.getInstance();
        // The origin line carries the call counter as its session id and a fresh random version;
        // for example, the third call gives "o=- 3 " followed by the version and localIp.
        SessionDescription session = factory.createSessionDescription(
            "v=0\r\no=- " + sessionIds + " " + random.nextInt(Integer.MAX_VALUE) + " IN IP4 "
                + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\n");
        // Describes one audio stream on RTP_PORT with a port count of 1 over RTP/AVP, followed by
        // a single direction attribute such as sendrecv, or sendonly for hold.
        MediaDescription media = factory.createMediaDescription(
            "audio", RTP_PORT, 1, "RTP/AVP", formats.toArray(new String[0]));
        Vector<Attribute> attributes = new Vector<Attribute>();
        attributes.add(factory.createAttribute(direction, null));
        media.setAttributes(attributes);
        Vector<MediaDescription> medias = new Vector<MediaDescription>();
        medias.add(media);
        session.setMediaDescriptions(medias);
        return session.toString();
    }

    /* ------------------------------- */
    /* Calls */
    /* ------------------------------- */

    private void placeCall(String destination) {
        // Ignored while a call exists or before the stack runs, and in that case nothing goes back
        // to the clients.
        if (!callSession.isIdle() || sipProvider == null) {
            return;
        }
        // The destination serves as both number and name; the counter rises before sdp() reads it
        // into the origin line.
        callSession.start(CallSession.CALL_STATUS_PROGRESS, ++sessionIds,
            CallSession.CALL_TYPE_OUTGOING, destination, destination);
        try {
            SipURI to = addressFactory.createSipURI(destination,
                config.getConfiguredUser().get(PhoneConfigurationManager.SIP_DOMAIN));
            // Each call gets a new Call-ID and CSeq 1, and both the Request-URI and To are
            // sip:destination@domain.
            Request invite = newRequest(to, Request.INVITE, sipProvider.getNewCallId(), 1,
                addressFactory.createAddress(to));
            invite.setContent(sdp(enabledCodecs(), "sendrecv"), sdpType());
            inviteTransaction = sipProvider.getNewClientTransaction(invite);
            // The dialog is taken before sendRequest; BYE, the hold re-INVITE and INFO are later
            // built from it.
            dialog = inviteTransaction.getDialog();
            inviteTransaction.sendRequest();
            send(105, currentCall());
        } catch (Exception e) {
            Log.e(TAG, "INVITE not sent", e);
            // callFailed clears the call and sends 108, then 104.
            callFailed();
        }
    }

    /**
     * Answers 180 at once, then marks the call as ringing, starts the ringtone, shows a
     * notification and brings MainActivity forward before telling clients with 109. The number is
     * the user part of the From URI, and the name is its display name or, failing that, the
     * number.
     */
    private void incomingCall(ServerTransaction transaction) throws Exception {
        Request invite = transaction.getRequest();
        inviteServerTransaction = transaction;
        dialog = transaction.getDialog();
        localTag = Integer.toHexString(random.nextInt());
        respondInvite(Response.RINGING, null);

        Address caller = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress();
        String number = ((SipURI) caller.getURI()).getUser();
        String name = caller.getDisplayName() != null ? caller.getDisplayName() : number;
        callSession.start(CallSession.CALL_STATUS_RINGING, ++sessionIds,
            CallSession.CALL_TYPE_INCOMING, number, name);
        ringtonePlayer.ring();
        notificationManager.notify(getString(R.string.incoming_call_from) + " " + name);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("hasIncomingCall", true);
        // Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK.
        startActivity(intent);
        send(109, currentCall());
    }

    private void respondInvite(int code, String sdp) throws Exception {
        Response response = messageFactory.createResponse(code, inviteServerTransaction.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(localTag);
        response.addHeader(contact());
        if (sdp != null) {
            response.setContent(sdp, sdpType());
        }
        inviteServerTransaction.sendResponse(response);
    }

    private void answer() throws Exception {
        if (inviteServerTransaction == null
            || callSession.getStatus() != CallSession.CALL_STATUS_RINGING) {
            return;
        }
        // answer with the enabled codecs that the caller offers
        ArrayList<String> formats = enabledCodecs();
        // With no body in the INVITE, the full enabled list is answered. Only the first media
        // description of the offer is read, and payload codes are matched as text: enabled 0, 8,
        // 18 against offered 8 0 101 keeps 0, 8 in the enabled order.
        byte[] offer = inviteServerTransaction.getRequest().getRawContent();
        if (offer != null) {
            MediaDescription media = (MediaDescription) SdpFactory.getInstance()
                .createSessionDescription(new String(offer, "UTF-8"))
                .getMediaDescriptions(false).get(0);
            formats.retainAll(media.getMedia().getMediaFormats(false));
        }
        respondInvite(Response.OK, sdp(formats, "sendrecv"));
        // The ringtone stops only after the 200 has been sent.
        ringtonePlayer.stopRing();
        callSession.connect();
        send(107, currentCall());
    }

    /**
     * Hangs up a connected call, rejects a ringing incoming one and cancels an unanswered
     * outgoing one.
     */
    private void hangUp() throws Exception {
        if (callSession.isIdle()) {
            return;
        }
        try {
            // A connected call gets a BYE in its dialog; otherwise an incoming call is answered
            // with 603 Decline and an outgoing one gets a CANCEL.
            if (callSession.getStatus() == CallSession.CALL_STATUS_CONNECTED) {
                dialog.sendRequest(sipProvider.getNewClientTransaction(
                    dialog.createRequest(Request.BYE)));
            } else if (inviteServerTransaction != null) {
                respondInvite(Response.DECLINE, null);
            } else {
                sipProvider.getNewClientTransaction(inviteTransaction.createCancel()).sendRequest();
            }
        } finally {
            // endCall runs even if sending throws, so the call is always cleared locally; the
            // exception still reaches handleMessage's log.
            endCall();
        }
    }

    /**
     * Every end of a call: the tones stop and CallSession writes the history row.
     */
    private void endCall() {
        // Clearing the three call fields makes later responses, timeouts and CANCELs for this call
        // find nothing to act on.
        ringtonePlayer.stopRing();
        ringbacktonePlayer.stopRing();
        callSession.disconnect();
        inviteTransaction = null;
        inviteServerTransaction = null;
        dialog = null;
        send(108, currentCall());
    }

    private void callFailed() {
        endCall();
        // For a failed call, clients get 108 from endCall and then 104.
        send(104, currentCall());
    }

    private void setHold(boolean hold) throws Exception {
        if (callSession.getStatus() != CallSession.CALL_STATUS_CONNECTED) {
            return;
        }
        // Works only while connected: a re-INVITE in the dialog with the same codecs, marked
        // sendonly to hold or sendrecv to resume; CallSession's flag is set as the request is
        // sent.
        Request reinvite = dialog.createRequest(Request.INVITE);
        reinvite.addHeader(contact());
        reinvite.setContent(sdp(enabledCodecs(), hold ? "sendonly" : "sendrecv"), sdpType());
        dialog.sendRequest(sipProvider.getNewClientTransaction(reinvite));
        callSession.setHold(hold);
        send(110, snapshot());
    }

    private void sendDtmf(String digit) throws Exception {
        if (callSession.getStatus() != CallSession.CALL_STATUS_CONNECTED) {
            return;
        }
        Request info = dialog.createRequest(Request.INFO);
        // Sends one INFO per call, with the digit as Signal and Duration 160 in an
        // application/dtmf-relay body; it is ignored when no call is connected.
        info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
            headerFactory.createContentTypeHeader("application", "dtmf-relay"));
        dialog.sendRequest(sipProvider.getNewClientTransaction(info));
    }

    /* ------------------------------- */
    /* SIP events, handed to the worker thread */
    /* ------------------------------- */

    private void onRequest(ServerTransaction transaction) throws Exception {
        Request request = transaction.getRequest();
        String method = request.getMethod();
        // An INVITE starts a call only when idle; while a call exists, any INVITE is answered 486
        // Busy Here.
        if (method.equals(Request.INVITE) && callSession.isIdle()) {
            incomingCall(transaction);
            return;
        }
        if (method.equals(Request.INVITE)) {
            transaction.sendResponse(messageFactory.createResponse(Response.BUSY_HERE, request));
            return;
        }
        // Any other method gets 200 first. Then a CANCEL of a ringing incoming call answers the
        // INVITE with 487 and ends it, and a BYE ends any current call.
        transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
        if (method.equals(Request.CANCEL) && inviteServerTransaction != null) {
            respondInvite(Response.REQUEST_TERMINATED, null);
            endCall();
        } else if (method.equals(Request.BYE) && !callSession.isIdle()) {
            endCall();
        }
    }

    private void onResponse(ResponseEvent event) throws Exception {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // Dispatches by the CSeq method: REGISTER answers go to the registration logic, and other
        // non-INVITE answers, such as to BYE, CANCEL or INFO, are dropped.
        if (cseq.getMethod().equals(Request.REGISTER)) {
            onRegisterResponse(response);
            return;
        }
        if (!cseq.getMethod().equals(Request.INVITE)) {
            return;
        }
        if (code >= 200 && code < 300) {
            // Every 2xx to an INVITE is ACKed, initial or re-INVITE alike, before the checks
            // below, which only decide the call state.
            event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
        }
        // a re-INVITE, or a call already cancelled
        if (event.getClientTransaction() != inviteTransaction || inviteTransaction == null) {
            return;
        }
        // 180 or 183 mark the call as ringing and start the ringback tone; a 2xx stops the
        // ringback and connects; 300 and above, such as 486, fail the call; 100 changes nothing.
        if (code == Response.RINGING || code == Response.SESSION_PROGRESS) {
            callSession.ringing();
            ringbacktonePlayer.ring();
            send(106, currentCall());
        } else if (code >= 200 && code < 300) {
            ringbacktonePlayer.stopRing();
            callSession.connect();
            send(107, currentCall());
        } else if (code >= 300) {
            callFailed();
        }
    }

    /**
     * A REGISTER timeout counts as a failure unless it was an unregister; an INVITE timeout fails
     * the call only if it belongs to the current call; all other timeouts are dropped.
     */
    private void onTimeout(ClientTransaction transaction) {
        if (transaction.getRequest().getMethod().equals(Request.REGISTER)) {
            if (registerExpires > 0) {
                registerFailed();
            }
        } else if (transaction == inviteTransaction) {
            callFailed();
        }
    }

    // SipListener, on the stack's threads

    @Override
    public void processRequest(RequestEvent event) {
        // ACKs get no answer, so they are dropped before any transaction is looked for.
        if (event.getRequest().getMethod().equals(Request.ACK)) {
            return;
        }
        try {
            // Taken here, so that a retransmission finds the transaction.
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) {
                transaction = sipProvider.getNewServerTransaction(event.getRequest());
            }
            // Only the transaction crosses to the worker thread, which reads the request from it.
            handler.obtainMessage(SIP_REQUEST, transaction).sendToTarget();
        } catch (Exception e) {
            Log.e(TAG, "request dropped", e);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        // The whole event goes to the worker because onResponse needs its dialog and its client
        // transaction.
        handler.obtainMessage(SIP_RESPONSE, event).sendToTarget();
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        // Server-side timeouts are ignored; only client transactions reach onTimeout.
        if (!event.isServerTransaction()) {
            handler.obtainMessage(SIP_TIMEOUT, event.getClientTransaction()).sendToTarget();
        }
    }

    /**
     * IO errors and transaction or dialog terminations are not acted on.
     */
    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
