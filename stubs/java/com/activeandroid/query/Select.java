// Stand-in for ActiveAndroid (com.activeandroid, an ORM not on Maven Central): starts a SELECT of model rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, false);
    }
}
