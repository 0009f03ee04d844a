// Stand-in for Fresco (com.facebook.common.memory.MemoryTrimmable).
package com.facebook.common.memory;

public interface MemoryTrimmable {
    void trim(MemoryTrimType trimType);
}
