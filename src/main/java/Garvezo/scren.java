package Garvezo;

/**
 * Guard that Variable's setters test before they set a field. Nothing turns it off: every setter
 * sets its field.
 */
class scren {
  static final boolean DATA = true;
}
