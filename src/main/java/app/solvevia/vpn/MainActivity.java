/*
 * Sets up three channels on the engine passed to configureFlutterEngine: a method channel for
 * commands, a state stream and a deep-link stream. Method calls dispatch by name to
 * SolveviaVpnService, DefaultNetwork, system settings, the VPN consent dialog and an
 * integrity-token request. A link from the launch intent waits in pendingLink until
 * takeInitialLink, while later links go straight to the link stream when it is listening. The VPN
 * consent flow keeps one pending reply that onActivityResult answers.
 */
package app.solvevia.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import unnamed.CallbackLambda;
import unnamed.Channel;
import unnamed.CheckState;
import unnamed.ClientHolder;
import unnamed.ConnectionTask;
import unnamed.Engine;
import unnamed.IntegrityComponent;
import unnamed.IntegrityComponentFactory;
import unnamed.IntegrityConnection;
import unnamed.IntegrityError;
import unnamed.IntegrityRequest;
import unnamed.IntegrityResponse;
import unnamed.IntegrityServiceClient;
import unnamed.ListenerLambda;
import unnamed.MainExecutors;
import unnamed.Messenger;
import unnamed.MethodInvocation;
import unnamed.EngineActivity;
import unnamed.PendingTask;
import unnamed.PlayStoreCheck;
import unnamed.Reply;
import unnamed.StreamListener;
import unnamed.StreamSink;
import unnamed.TaskFactory;
import unnamed.TaskSource;
import unnamed.TokenRequestCall;
import unnamed.TokenResponse;

public final class MainActivity extends EngineActivity {
    /**
     * Matched in onActivityResult to pick out the VPN consent result.
     */
    private static final int REQUEST_VPN = 1001;
    /**
     * Set while the link stream has a listener and null otherwise; onNewIntent buffers links when
     * it is null.
     */
    private StreamSink linkSink;
    /**
     * One slot for a link not yet delivered; a newer link overwrites an older one.
     */
    private String pendingLink;
    /**
     * Reply for a prepare call still waiting on user consent; at most one is outstanding.
     */
    private Reply pendingPrepare;
    /**
     * When non-null it is removed from VpnState in onDestroy.
     */
    Function2<String, String, Unit> stateListener;
    public static final Companion Companion = new Companion(null);
    private static final String METHOD_CHANNEL = "solvevia/vpn";
    private static final String STATE_CHANNEL = "solvevia/vpn/state";
    private static final String LINKS_CHANNEL = "solvevia/links";

    @Override
    public void configureFlutterEngine(Engine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        Messenger messenger = flutterEngine.executor.messenger;
        Intent intent = getIntent();
        // Captured for takeInitialLink; null when the activity was started without data.
        this.pendingLink = intent != null ? intent.getDataString() : null;
        new Channel(messenger, METHOD_CHANNEL, 1).setMethodHandler((call, result) -> onMethodCall(this, call, result));
        new Channel(messenger, STATE_CHANNEL, 0).setStreamHandler(new StateStreamListener(this));
        new Channel(messenger, LINKS_CHANNEL, 0).setStreamHandler(new StreamListener() {
            @Override
            public void onListen(Object arguments, StreamSink events) {
                // Later links from onNewIntent go to this sink instead of pendingLink.
                MainActivity.this.linkSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                MainActivity.this.linkSink = null;
            }
        });
    }

    /**
     * Each case answers result once, except prepare when consent is needed, which answers later
     * from onActivityResult. Unknown method names get notImplemented.
     */
    private static void onMethodCall(final MainActivity activity, MethodInvocation call, final Reply result) {
        switch (call.method) {
            case "start":
                Object config = call.argument("config");
                // A missing config throws here before any reply is sent, and a non-String value
                // fails at the cast.
                Objects.requireNonNull(config);
                SolveviaVpnService.Companion.start(activity, (String) config);
                result.success(null);
                break;
            case "stop":
                SolveviaVpnService.Companion.stop(activity);
                result.success(null);
                break;
            case "takeInitialLink":
                result.success(activity.pendingLink);
                // Cleared after reading, so a second call answers null unless a new link arrived.
                activity.pendingLink = null;
                break;
            case "tunnelLog":
                result.success(SolveviaVpnService.Companion.readLog());
                break;
            case "hardwareId":
                // Answers the Settings.Secure android_id value.
                result.success(Settings.Secure.getString(activity.getContentResolver(), "android_id"));
                break;
            case "lockdown":
                result.success(SolveviaVpnService.Companion.lockdown());
                break;
            case "openVpnSettings":
                activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                result.success(null);
                break;
            case "networkInfo":
                result.success(activity.networkInfo());
                break;
            case "prepare":
                Intent intent = VpnService.prepare(activity);
                // A null intent means consent is already granted, so the answer is true at once.
                if (intent == null) {
                    result.success(Boolean.TRUE);
                    break;
                } else {
                    Reply existing = activity.pendingPrepare;
                    if (existing != null) {
                        // An earlier unanswered prepare gets false so it is not left waiting
                        // forever before its slot is reused.
                        existing.success(Boolean.FALSE);
                    }
                    activity.pendingPrepare = result;
                    activity.startActivityForResult(intent, REQUEST_VPN);
                    break;
                }
            case "integrityToken": {
                Object nonceArgument = call.argument("nonce");
                Objects.requireNonNull(nonceArgument);
                String nonce = (String) nonceArgument;
                Object projectArgument = call.argument("project");
                Objects.requireNonNull(projectArgument);
                // Any Number is accepted and converted with longValue, so 12.7 becomes 12.
                long projectNumber = ((Number) projectArgument).longValue();
                IntegrityRequest request = new IntegrityRequest(nonce, Long.valueOf(projectNumber));
                Context applicationContext = activity.getApplicationContext();
                IntegrityComponent component;
                // Creates the shared component once under the class lock, preferring the
                // application context of the given context.
                synchronized (IntegrityComponentFactory.class) {
                    if (IntegrityComponentFactory.component == null) {
                        Context appContext = applicationContext.getApplicationContext();
                        IntegrityComponentFactory.component = new IntegrityComponent(appContext != null ? appContext : applicationContext);
                    }
                    component = IntegrityComponentFactory.component;
                }
                IntegrityServiceClient client = ((ClientHolder) component.clientHolderProvider.get()).client;
                IntegrityConnection connection = client.connection;
                PendingTask task;
                requestToken:
                {
                    if (connection == null) {
                        // Without a connection the task fails at once with code -2 and no request
                        // is made.
                        task = TaskFactory.failed(new IntegrityError(-2, null));
                        break requestToken;
                    }
                    Context clientContext = client.context;
                    CheckState checkState = PlayStoreCheck.STATE;
                    PackageInfo packageInfo = null;
                    try {
                        // A missing package leaves packageInfo null, so storeVersion stays 0.
                        packageInfo = clientContext.getPackageManager().getPackageInfo("com.android.vending", 64);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Play Store missing: treated as version 0.
                    }
                    int storeVersion = 0;
                    if (packageInfo != null) {
                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        // versionCode counts only when the app is enabled and its signatures pass
                        // PlayStoreCheck.hasTrustedSignatures; otherwise storeVersion stays 0.
                        if (applicationInfo != null && applicationInfo.enabled && PlayStoreCheck.hasTrustedSignatures(packageInfo.signatures)) {
                            storeVersion = packageInfo.versionCode;
                        }
                    }
                    // Any version below 82380000, including 0, fails with code -14 without
                    // contacting the service.
                    if (storeVersion < 82380000) {
                        task = TaskFactory.failed(new IntegrityError(-14, null));
                        break requestToken;
                    }
                    byte[] nonceBytes;
                    try {
                        nonceBytes = Base64.decode(request.nonce, 10);
                    } catch (IllegalArgumentException e) {
                        // Malformed Base64 in the nonce fails with code -13 and carries the
                        // exception.
                        task = TaskFactory.failed(new IntegrityError(-13, e));
                        break requestToken;
                    }
                    Long cloudProjectNumber = request.cloudProjectNumber;
                    client.logger.info("requestIntegrityToken(%s)", request);
                    TaskSource source = new TaskSource();
                    TokenRequestCall requestCall = new TokenRequestCall(client, source, nonceBytes, cloudProjectNumber, source, request);
                    ConnectionTask connectionTask = new ConnectionTask(connection, source, source, requestCall);
                    // The request is posted to the connection's handler; source.task completes
                    // later from that work.
                    connection.handler().post(connectionTask);
                    task = source.task;
                }
                // Both outcomes are delivered to result on the main thread, whichever branch
                // produced the task.
                task.addSuccessListener(MainExecutors.MAIN_THREAD, new ListenerLambda(10, new CallbackLambda(3, result)));
                task.addFailureListener(MainExecutors.MAIN_THREAD, new ListenerLambda(11, result));
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Answers with the token from the response, cast to TokenResponse; returns Unit so it can
     * serve as a Kotlin function.
     */
    public static Unit onIntegrityToken(Reply result, IntegrityResponse response) {
        result.success(((TokenResponse) response).token);
        return Unit.INSTANCE;
    }

    public static void invokeCallback(Function1 function, Object value) {
        function.invoke(value);
    }

    /**
     * A failure is answered as success with null, not as an error, and the exception is dropped,
     * so the caller sees only a missing token.
     */
    public static void onIntegrityFailure(Reply result, Exception error) {
        result.success(null);
    }

    private final Map<String, String> networkInfo() {
        // Uses DefaultNetwork's network first and falls back to the active network, which may be
        // the tunnel itself and then yields "vpn".
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        Network net = DefaultNetwork.INSTANCE.getNetwork();
        if (net == null) {
            net = cm.getActiveNetwork();
        }
        NetworkCapabilities caps = net != null ? cm.getNetworkCapabilities(net) : null;
        // Transports are checked in order wifi, cellular, ethernet, vpn, and the first match wins;
        // no capabilities gives "none", none of these gives "other".
        String type = caps == null ? "none" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn" : "other";
        TelephonyManager tm = getSystemService(TelephonyManager.class);
        String operator = tm != null ? tm.getNetworkOperator() : null;
        // MCC+MNC is accepted only as 5 or 6 digits.
        String candidate = operator;
        if (candidate != null) {
            boolean validLength = false;
            if (5 <= candidate.length() && candidate.length() < 7) {
                validLength = true;
            }
            if (!validLength) {
                candidate = null;
            }
        }
        String plmn = candidate;
        if (plmn != null) {
            // Any non-digit drops the value. Examples: "310260" becomes "310-260", "23415" becomes
            // "234-15", and "31026a" gives null.
            for (int i = 0; i < plmn.length(); i++) {
                if (!Character.isDigit(plmn.charAt(i))) {
                    plmn = null;
                    break;
                }
            }
        }
        Pair<String, String>[] entries = new Pair[3];
        entries[0] = new Pair<>("type", type);
        String operatorName = tm != null ? tm.getNetworkOperatorName() : null;
        // A blank operator name is reported as null rather than as whitespace.
        if (operatorName == null || StringsKt.isBlank(operatorName)) {
            operatorName = null;
        }
        entries[1] = new Pair<>("operator", operatorName);
        entries[2] = new Pair<>("mcc_mnc", plmn == null ? null : plmn.substring(0, 3) + "-" + plmn.substring(3));
        // The map always has the three keys; operator and mcc_mnc may map to null.
        return MapsKt.mapOf(entries);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to super.
        if (requestCode == REQUEST_VPN) {
            Reply reply = this.pendingPrepare;
            if (reply != null) {
                // RESULT_OK answers true. Any other code answers
                // false. The field is then cleared so a later result answers nothing.
                reply.success(Boolean.valueOf(resultCode == RESULT_OK));
            }
            this.pendingPrepare = null;
        }
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so VpnState stops calling into a destroyed activity.
        Function2<String, String, Unit> listener = this.stateListener;
        if (listener != null) {
            VpnState.INSTANCE.removeListener(listener);
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String link = intent.getDataString();
        // Intents without data are ignored and leave any pending link alone.
        if (link == null) {
            return;
        }
        StreamSink sink = this.linkSink;
        if (sink != null) {
            sink.send(link);
        } else {
            // With no listener the link is kept for takeInitialLink, replacing any earlier pending
            // link.
            this.pendingLink = link;
        }
    }

    /**
     * Holds no state; the public constructor taking the marker only delegates to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
