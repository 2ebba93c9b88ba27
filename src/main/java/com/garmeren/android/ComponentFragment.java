package com.garmeren.android;

import android.os.Bundle;

/**
 * A fragment that ContainerActivity creates from a class name (FRAGMENT_REFLECT); it receives
 * every extra of the launching intent through setBundle before it is added.
 */
public interface ComponentFragment {
    void setBundle(Bundle bundle);
}
