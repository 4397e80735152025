/*
 * Robolectric shadows that make detachFd give up a real descriptor and make persisted URI
 * permissions come back as a copy.
 */
package host;

import android.content.ContentResolver;
import android.content.UriPermission;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Stand-ins for what Android does and Robolectric 4.18.1 lacks; robolectric.properties names them. */
public class Shadows {
    /** detachFd hands back the real OS descriptor, which Java then no longer closes or tracks. */
    @Implements(ParcelFileDescriptor.class)
    public static class DetachFd extends ShadowParcelFileDescriptor {
        @RealObject
        private ParcelFileDescriptor real;

        @Implementation
        protected int detachFd() {
            ParcelFileDescriptor wrapped = ReflectionHelpers.getField(real, "mWrapped");
            if (wrapped != null) {
                return wrapped.detachFd();
            }
            int fd = getFd();
            ReflectionHelpers.callInstanceMethod(getFileDescriptor(), "set", ClassParameter.from(int.class, -1));
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
            return fd;
        }
    }

    /** getPersistedUriPermissions returns a copy, as Android does, not the live list. */
    @Implements(ContentResolver.class)
    public static class PersistedCopy extends ShadowContentResolver {
        @Implementation
        protected List<UriPermission> getPersistedUriPermissions() {
            return new ArrayList<>(super.getPersistedUriPermissions());
        }
    }
}
