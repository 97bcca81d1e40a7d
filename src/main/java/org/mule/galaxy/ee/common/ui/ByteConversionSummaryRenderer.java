package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.widget.grid.SummaryRenderer;

import java.util.Map;

import org.mule.galaxy.ee.common.util.CommonUIUtil;

/**
 * Renders a summed byte count as a size such as "12.5 MB".
 */
public class ByteConversionSummaryRenderer implements SummaryRenderer {

    public String render(Number value, Map<String, Number> data) {
        // A null sum shows as empty text; fractional sums are cut to whole bytes.
        return value == null ? "" : CommonUIUtil.byteCountToDisplaySize(value.longValue());
    }
}
