package fr.allano.vvmandroid.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import com.zentatix.collector.CollectorServer;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.platform.Phone;
import fr.allano.vvmandroid.platform.VoicemailPlatform;
import fr.allano.vvmandroid.ui.activity.BootStrap;
import fr.allano.vvmandroid.ui.activity.NUT;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * Starts the application the way Android would, with Robolectric as its host: the Application from
 * the manifest, MainService created and bound in process, the launcher intent's activity, then
 * every screen it reaches. Writes a PNG of each screen to target/start/ and prints the texts shown.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {

    private static final File OUT = new File("target/start");

    private static final String PIN = "2580";

    private int mShots;

    private String mLastToast;

    private Phone mPhone;

    @Test
    public void start() throws Exception {
        File[] old = OUT.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // The operator's HTTP services (update, configuration, licence, hub, pages) on 127.0.0.1:8380.
        new OperatorHttpServer(OperatorHttpServer.PORT).start();
        // The analytics collector the app's page and click events go to, on 127.0.0.1:18731.
        new CollectorServer(CollectorServer.PORT).start();
        Host.boot();
        // The operator's voicemail platform (stand-in on loopback): a new subscriber (tutorial not
        // done) with two voicemails; its STATUS SMS (st=N) gives the app the box's address.
        VoicemailPlatform platform = new VoicemailPlatform("0612345678", "secret", "1234");
        platform.start(0);
        platform.addVoicemail("0698765432", 12);
        platform.addVoicemail("0145678901", 31);
        platform.setState('N');
        mPhone = new Phone(platform);
        mPhone.deliver(platform.statusSms());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(BootStrap.class, launcher).setup().get();
        show(activity);
        while ((activity = Host.nextActivity()) != null) {
            show(activity);
            if (activity instanceof NUT) {
                walkTutorial(activity);
            } else if (activity instanceof Navigation) {
                walkTabs(activity);
            }
        }
    }

    /** Validates each tutorial page, choosing a PIN code on the PIN page; stops where a page stays. */
    private void walkTutorial(Activity nut) throws Exception {
        while (!nut.isFinishing()) {
            CharSequence page = nut.getTitle();
            EditText newPin = (EditText) Host.findView((ActivityGroup) nut, R.id.pincode_new_pin);
            if (newPin != null) {
                newPin.setText(PIN);
                ((EditText) Host.findView((ActivityGroup) nut, R.id.pincode_repeat_pin)).setText(PIN);
            }
            nut.findViewById(R.id.wizard_validate).performClick();
            mPhone.settle();
            Host.adoptChild((ActivityGroup) nut);
            if (nut.isFinishing()) {
                break;
            }
            show(nut);
            if (page.equals(nut.getTitle())) {
                break;
            }
        }
    }

    /** Opens each tab of the bottom bar. */
    private void walkTabs(Activity navigation) throws Exception {
        for (int id : new int[] { R.id.action_save, R.id.action_gretting, R.id.action_more, R.id.action_messages }) {
            navigation.findViewById(id).performClick();
            show(navigation);
        }
    }

    /** Writes the screen of the activity as a PNG and prints its texts. */
    void show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OUT.mkdirs();
        File png = new File(OUT, String.format("%02d-%s.png", ++mShots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(mLastToast)) {
            texts.append("  [toast: ").append(toast).append("]\n");
            mLastToast = toast;
        }
        System.out.println("== " + png + ": " + activity.getTitle() + "\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            texts.append("  [page ").append(((WebView) view).getUrl()).append("]\n");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
