package com.vallano.moment.module.other;

import d.d.a.i.c_2;

/**
 * Every callback is a no-op, so reported camera errors are ignored.
 */
public final class RecordMediaActivity$ErrorListener implements c_2 {
    @Override
    public void a() {
    }

    @Override
    public void b() {
    }
}
