// Stand-in for the platform's date-time field metadata.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends DateField {
}
