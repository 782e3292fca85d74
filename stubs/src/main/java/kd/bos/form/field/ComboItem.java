// Stand-in for the host platform's combo item: equal by value.
package kd.bos.form.field;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ComboItem && Objects.equals(((ComboItem) other).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
