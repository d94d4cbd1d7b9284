/*
 * Checks MDC lookups: packing a partition and a term into one 32-bit code, reference ids with
 * descriptions, UCUM units, and the fallbacks for unknown codes.
 */
package com.lanlalor.codephg.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MdcTest {
    @Test
    public void looksUpTheCodesTheTranslatorsEmit() {
        long systolic = Mdc.get32BitCode(2, 18949);
        // 2 × 65536 + 18949 = 150021.
        assertEquals(150021, systolic);
        assertEquals("MDC_PRESS_BLD_NONINV_SYS: Systolic blood pressure, non-invasive",
                Mdc.getReferenceIdFromCode(systolic) + ": " + Mdc.getStringFromCode(systolic));
        assertEquals("mm[Hg]", Mdc.getUnitsAsUCUMString(266016));
        assertEquals("us", Mdc.getUnitsAsUCUMString(2195));
        assertEquals(Long.valueOf(68222), Mdc.get32BitCodeFromReferenceId("MDC_TIME_RES_ABS"));
    }

    @Test
    public void unknownCodesHaveNoReferenceIdOrUnit() {
        assertNull(Mdc.get32BitCodeFromReferenceId("MDC_NO_SUCH_TERM"));
        // 4 × 65536 + 9999 = 272143 has no unit, which gives an empty string rather than null.
        assertEquals("", Mdc.getUnitsAsUCUMString(Mdc.get32BitCode(4, 9999)));
        // An unknown code falls back to text that names the number instead of failing.
        assertEquals("Unknown code 8410999", Mdc.getReferenceIdFromCode(8410999));
    }
}
