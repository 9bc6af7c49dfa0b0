package app.offline;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** ¿Pasó más de {@code recentTtlMillis} desde la marca de tiempo guardada en la entrada? */
public final class ExpiredOrderPredicate extends Lambda implements Function1 {
    public final long $ahora;
    public final OfflineStore this$0;

    public ExpiredOrderPredicate(long j, OfflineStore offlineStore) {
        super(1);
        this.$ahora = j;
        this.this$0 = offlineStore;
    }

    /**
     * The entry value must be a Number on the same millisecond scale as $ahora. With the 6 h TTL,
     * a stamp 7 h old yields true.
     */
    @Override
    public final Object invoke(Object it) {
        Map.Entry entry = (Map.Entry) it;
        Object value = entry.getValue();
        return Boolean.valueOf(this.$ahora - ((Number) value).longValue() > this.this$0.recentTtlMillis);
    }
}
