// Stand-in for the platform's integer field metadata.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field {
}
