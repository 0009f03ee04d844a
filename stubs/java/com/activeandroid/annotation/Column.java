// Stand-in for ActiveAndroid (com.activeandroid, an ORM not on Maven Central): a Model field stored in a
// column; the fields sharing a unique group form one UNIQUE constraint (with their conflict action), those
// sharing an index group one index.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    String name() default "";

    ConflictAction onUniqueConflicts() default ConflictAction.FAIL;

    String[] uniqueGroups() default {};

    String[] indexGroups() default {};
}
