// Stand-in for the platform's long integer field metadata.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field {
}
