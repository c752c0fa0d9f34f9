// Stand-in for the HR export event before the header is written: the header of each entity and the column captions.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;

public class BeforeCreateHeaderColumnEventArgs {

    private final List<ExportHeaderWriterFormat> headerWriterFormats;

    private final Map<String, String> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(List<ExportHeaderWriterFormat> headerWriterFormats,
            Map<String, String> fieldCaptions) {
        this.headerWriterFormats = headerWriterFormats;
        this.fieldCaptions = fieldCaptions;
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public Map<String, String> getFieldCaptions() {
        return fieldCaptions;
    }
}
