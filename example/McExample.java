/*
 * Enables the shared monitor and keeps only entries whose probe passes a parsed compound filter.
 * It registers a factory that writes each ended session as XML to standard output. One session
 * named checkout then runs nested entries. The Audit probe fits neither term of the filter, so its
 * entry should not appear in the trace.
 */
import com.zalralix.mpm.McPerformanceMonitor;
import com.zalralix.mpm.McProbe;
import com.zalralix.mpm.McProbeFilters;
import com.zalralix.mpm.McXMLProbeEntryVisitor;
import com.zalralix.mpm.filters.McParsers;
import com.zalralix.util.McKey;

/**
 * Monitors one session of nested probe entries and prints its XML trace to standard output.
 */
public class McExample {

	public static void main(final String[] args) {
		final McPerformanceMonitor monitor = McPerformanceMonitor.getInstance();
		monitor.enable();
		monitor.filter().entries(McProbeFilters.entryMatcher()
				.probe(McParsers.string(McParsers.ParserType.COMPOUND).parse("contains Order OR matches Payment")));
		monitor.addEntryVisitorFactory(() -> new McXMLProbeEntryVisitor(System.out, false));

		final McProbe orders = McProbe.create("Order", "service");
		final McProbe payments = McProbe.create("Payment");
		final McProbe ignored = McProbe.create("Audit");
		monitor.run(McKey.key("checkout"), () -> {
			try (McProbe.Entry order = orders.start("placeOrder")) {
				order.addArguments("order-42", 3).setAttribute("customer", "alice & bob");
				try (McProbe.Entry payment = payments.start("charge")) {
					payment.setAttribute("amount", 99);
				}
				try (McProbe.Entry audit = ignored.start("record")) {
					audit.addArguments("not in the trace");
				}
				// log with one number records an entry that has already finished, 25 ms long,
				// nested under the open placeOrder entry.
				orders.log("reserveStock", 25, "warehouse-1");
			}
		});
	}
}
