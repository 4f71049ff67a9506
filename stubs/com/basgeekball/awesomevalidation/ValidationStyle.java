// Replacement for the AwesomeValidation library, which no registry serves:
// how errors are shown; only on TextInputLayouts here.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    TEXT_INPUT_LAYOUT
}
