// Stand-in for the OPPO push callback base class (obfuscated name as the code calls it; not
// served by any registry); callers implement every method.
package com.coloros.mcssdk.d;

public abstract class b_2 implements c {
}
