// Stand-in for the platform's attachment field metadata: the most files a cell takes.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field {
    public void setMaxAtmCount(int maxAtmCount) {
        this.set("maxAtmCount", maxAtmCount);
    }
}
