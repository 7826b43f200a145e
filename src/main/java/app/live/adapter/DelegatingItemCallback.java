package app.live.adapter;

import h.a.a.a.f_2;
import h.a.a.b.a.d_2;
import h.a.a.b.a.r.b_2;

public class DelegatingItemCallback extends b_2.a_2 {
    public f_2 delegate;

    public DelegatingItemCallback(f_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public void b(d_2 item) {
    }

    /**
     * Forwards only when a delegate is set. The incoming flag is not passed on, and the delegate
     * always receives false.
     */
    @Override
    public void a(d_2 item, boolean flag) {
        if (this.delegate != null) {
            this.delegate.b(item, false);
        }

    }
}
