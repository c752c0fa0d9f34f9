// Stand-in for the platform's level of a validation or operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
