/*
 * Declares an empty class with no fields or methods.
 */
package Garvezo;

public class RuntimeBeanInfo {
}
