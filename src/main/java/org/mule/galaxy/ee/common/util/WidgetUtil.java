package org.mule.galaxy.ee.common.util;

import com.extjs.gxt.ui.client.widget.Component;

import java.util.List;

/**
 * Helpers for groups of components.
 */
public class WidgetUtil {

    /**
     * Enables or disables each component; null entries (components not made) are skipped.
     */
    public static void setComponentState(List<? extends Component> components, boolean enabled) {
        // A null list throws NullPointerException; only its entries may be null.
        for (Component component : components) {
            if (component != null) {
                component.setEnabled(enabled);
            }
        }
    }
}
