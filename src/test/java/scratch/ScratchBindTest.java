package scratch;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import fr.allano.vvmandroid.tools.VVMApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchBindTest {
    @Test public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SERVICE " + VVMApplication.getService() + " DEBUG " + fr.allano.common.android.ui.toolkit.Application.DEBUG);
    }
}
