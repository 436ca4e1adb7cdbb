/*
 * Stand-in for the operator's SIP platform, on JAIN-SIP over UDP: a registrar with digest
 * authentication for the accounts of accounts.txt (403 for a wrong password, 503 while made
 * unavailable), and the far end of the calls: its answering numbers ring, then answer; other
 * numbers get 404. It takes ACK, BYE, INFO digits and hold re-INVITEs, hangs up on command and
 * calls a registered user on command. One call at a time.
 */
package standin;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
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
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipPlatform implements SipListener {
    private static final long RING_TIME = 1000; // ms an answering number rings
    private static final int MAX_EXPIRES = 300;

    private final Accounts accounts;
    private final String address;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addressFactory;
    private final HeaderFactory headerFactory;
    private final MessageFactory messageFactory;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private final Map<String, SipURI> bindings = new HashMap<>();
    private boolean available = true;

    // the call: "idle", "ringing" or "connected"
    private String state = "idle";
    private ServerTransaction invite;
    private String inviteTag;
    private ClientTransaction outgoing;
    private Dialog dialog;
    private ScheduledFuture<?> answer;
    private List<String> offered = new ArrayList<>();
    private final StringBuilder digits = new StringBuilder();
    private boolean held;

    public SipPlatform(Accounts accounts) throws Exception {
        this.accounts = accounts;
        address = InetAddress.getByName(accounts.server).getHostAddress();
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "standin-" + System.identityHashCode(this));
        // one message at a time, in the order they come: an ACK is seen before the re-INVITE after it
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        stack = factory.createSipStack(properties);
        addressFactory = factory.createAddressFactory();
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint(address, accounts.port, "udp"));
        provider.addSipListener(this);
    }

    public void stop() {
        timer.shutdownNow();
        stack.stop();
    }

    /** While unavailable, every REGISTER gets 503. */
    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }

    public synchronized boolean isRegistered(String user) {
        return bindings.containsKey(user);
    }

    public synchronized String state() {
        return state;
    }

    /** The digits sent in INFO requests during the calls. */
    public synchronized String digits() {
        return digits.toString();
    }

    /** Whether the last re-INVITE asked for hold (a=sendonly). */
    public synchronized boolean held() {
        return held;
    }

    /** The RTP payload codes that the last INVITE from a user offered. */
    public synchronized List<String> offered() {
        return offered;
    }

    /** Calls a registered user from the given number. */
    public synchronized void callUser(String user, String number, String name) throws Exception {
        SipURI from = addressFactory.createSipURI(number, accounts.domain);
        SipURI to = addressFactory.createSipURI(user, accounts.domain);
        Request request = messageFactory.createRequest(bindings.get(user), Request.INVITE,
                provider.getNewCallId(), headerFactory.createCSeqHeader(1L, Request.INVITE),
                headerFactory.createFromHeader(addressFactory.createAddress(name, from), tag()),
                headerFactory.createToHeader(addressFactory.createAddress(to), null),
                new ArrayList<>(List.of(headerFactory.createViaHeader(address, accounts.port, "udp", null))),
                headerFactory.createMaxForwardsHeader(70));
        request.addHeader(contact(number));
        request.setContent(sdp("8 0", "sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
        outgoing = provider.getNewClientTransaction(request);
        dialog = outgoing.getDialog();
        outgoing.sendRequest();
        state = "ringing";
    }

    /** The caller gives up: CANCEL of the ringing call to a user. */
    public synchronized void giveUp() throws Exception {
        provider.getNewClientTransaction(outgoing.createCancel()).sendRequest();
        state = "idle";
    }

    /** The far end hangs up the connected call. */
    public synchronized void hangUp() throws Exception {
        dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
        state = "idle";
    }

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        try {
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null && !request.getMethod().equals(Request.ACK)) {
                transaction = provider.getNewServerTransaction(request);
            }
            switch (request.getMethod()) {
                case Request.REGISTER:
                    register(transaction, request);
                    break;
                case Request.INVITE:
                    invite(transaction, request);
                    break;
                case Request.INFO:
                    String body = new String(request.getRawContent(), StandardCharsets.UTF_8);
                    digits.append(body.replaceAll("(?s).*Signal=(\\S+).*", "$1"));
                    respond(transaction, Response.OK, null);
                    break;
                case Request.CANCEL:
                    respond(transaction, Response.OK, null);
                    answer.cancel(false);
                    respond(invite, Response.REQUEST_TERMINATED, null, inviteTag);
                    state = "idle";
                    break;
                case Request.BYE:
                    respond(transaction, Response.OK, null);
                    state = "idle";
                    break;
                default: // ACK
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void register(ServerTransaction transaction, Request request) throws Exception {
        String user = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        String[] account = accounts.bySipUser.get(user);
        AuthorizationHeader authorization = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (account == null) {
            respond(transaction, Response.NOT_FOUND, null);
        } else if (!available) {
            respond(transaction, Response.SERVICE_UNAVAILABLE, null);
        } else if (authorization == null) {
            Response challenge = messageFactory.createResponse(Response.UNAUTHORIZED, request);
            WWWAuthenticateHeader www = headerFactory.createWWWAuthenticateHeader("Digest");
            www.setRealm(accounts.domain);
            www.setNonce(tag() + tag());
            www.setAlgorithm("MD5");
            challenge.addHeader(www);
            transaction.sendResponse(challenge);
        } else if (!authorization.getUsername().equals(account[4].isEmpty() ? user : account[4])
                || !authorization.getResponse().equals(digest(authorization, account[3], request.getMethod()))) {
            respond(transaction, Response.FORBIDDEN, null);
        } else {
            ExpiresHeader asked = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
            int expires = Math.min(asked == null ? MAX_EXPIRES : asked.getExpires(), MAX_EXPIRES);
            if (expires == 0) {
                bindings.remove(user);
            } else {
                bindings.put(user, (SipURI) ((ContactHeader) request.getHeader(ContactHeader.NAME)).getAddress().getURI());
            }
            Response ok = messageFactory.createResponse(Response.OK, request);
            ok.addHeader(headerFactory.createExpiresHeader(expires));
            transaction.sendResponse(ok);
        }
    }

    private static String digest(AuthorizationHeader authorization, String password, String method) throws Exception {
        String ha1 = md5(authorization.getUsername() + ":" + authorization.getRealm() + ":" + password);
        String ha2 = md5(method + ":" + authorization.getURI());
        return md5(ha1 + ":" + authorization.getNonce() + ":" + ha2);
    }

    private static String md5(String text) throws Exception {
        return java.util.HexFormat.of().formatHex(
                MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void invite(ServerTransaction transaction, Request request) throws Exception {
        String sdp = new String(request.getRawContent(), StandardCharsets.UTF_8);
        if (((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
            // re-INVITE in the call
            held = sdp.contains("a=sendonly");
            respond(transaction, Response.OK, sdp(offered.get(0), "sendrecv"));
            return;
        }
        String number = ((SipURI) request.getRequestURI()).getUser();
        offered = Arrays.asList(sdp.replaceAll("(?s).*m=audio \\S+ RTP/AVP ([^\\r\\n]*).*", "$1").split(" "));
        if (!accounts.answering.contains(number) || !state.equals("idle")) {
            respond(transaction, state.equals("idle") ? Response.NOT_FOUND : Response.BUSY_HERE, null);
            return;
        }
        invite = transaction;
        dialog = transaction.getDialog();
        held = false;
        state = "ringing";
        String toTag = tag();
        inviteTag = toTag;
        respond(transaction, Response.RINGING, null, toTag);
        answer = timer.schedule(() -> {
            synchronized (SipPlatform.this) {
                try {
                    respond(transaction, Response.OK, sdp(offered.get(0), "sendrecv"), toTag);
                    state = "connected";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, RING_TIME, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (!cseq.getMethod().equals(Request.INVITE) || response.getStatusCode() < 200) {
            return;
        }
        try {
            if (response.getStatusCode() < 300) {
                event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
                state = "connected";
            } else {
                state = "idle";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void respond(ServerTransaction transaction, int code, String sdp) throws Exception {
        respond(transaction, code, sdp, null);
    }

    private void respond(ServerTransaction transaction, int code, String sdp, String toTag) throws Exception {
        Response response = messageFactory.createResponse(code, transaction.getRequest());
        if (toTag != null) {
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(toTag);
        }
        if (sdp != null) {
            response.addHeader(contact("far-end"));
            response.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
        } else if (code < 300 && toTag != null) {
            response.addHeader(contact("far-end"));
        }
        transaction.sendResponse(response);
    }

    private ContactHeader contact(String user) throws Exception {
        SipURI uri = addressFactory.createSipURI(user, address);
        uri.setPort(accounts.port);
        Address contact = addressFactory.createAddress(uri);
        return headerFactory.createContactHeader(contact);
    }

    private String sdp(String formats, String direction) {
        return "v=0\r\no=- 1 1 IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address
                + "\r\nt=0 0\r\nm=audio 4002 RTP/AVP " + formats + "\r\na=" + direction + "\r\n";
    }

    private static String tag() {
        return Integer.toHexString(new java.util.Random().nextInt());
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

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
