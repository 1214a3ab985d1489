/*
 * Checks that no KM licence is reported and that a preset icon path is found by assistant id.
 */
package kd.bos.gptas.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class LicenceAndPresetTest {

    @Test
    void hasKMLicenseIsFalse() {
        assertFalse(AILicenseeUtils.hasKMLicense());
    }

    @Test
    void presetIconByIdElseEmpty() {
        assertEquals("/images/pc/other/assistant_code_explain.png", AssistantPreset.getIconUrl(100004L));
        // An id with no preset gives an empty string rather than null.
        assertEquals("", AssistantPreset.getIconUrl(42L));
    }
}
