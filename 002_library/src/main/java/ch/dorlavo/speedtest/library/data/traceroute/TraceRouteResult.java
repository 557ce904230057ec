/*
 * Wraps the ordered hop list of one traceroute run as a Result. The hop count is cached from the
 * list size by recalculateResult, which the constructor calls. toString prints one line per hop
 * with its number, host name, address and minimum probe time.
 */
package ch.dorlavo.speedtest.library.data.traceroute;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.util.Date;
import java.util.List;

public class TraceRouteResult extends Result {

    // always set to valid on creation
    private boolean valid;
    /**
     * Cached list size; it goes stale if the list returned by getTraceHopList is changed without
     * calling recalculateResult.
     */
    private long hopCount;

    // Timestamp of the test start
    private final Date testStartTime;
    // list of all returned traceroute data
    private List<TraceHopData> traceHopList;

    /**
     * A null hop list throws at once through recalculateResult; an empty list gives a hop count of
     * 0 while valid still stays true.
     */
    public TraceRouteResult(Date testTime, List<TraceHopData> traceHopList) {
        super();
        this.testStartTime = testTime;
        this.valid = true;
        this.traceHopList = traceHopList;
        this.recalculateResult();
    }

    @Override
    public void recalculateResult() {
        // generate the hopCount out of the hopList
        this.hopCount = this.traceHopList.size();
    }

    public boolean isValid() {
        return this.valid;
    }

    public Date getTestStartTime() {
        return this.testStartTime;
    }

    public long getHopCount() {
        return this.hopCount;
    }

    public List<TraceHopData> getTraceHopList() {
        return traceHopList;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.TRACEROUTE_RESULT;
    }

    @Override
    public String toString() {
        StringBuilder traceRouteResult = new StringBuilder();
        traceRouteResult.append("--------------------------------------------------------------------------------\n");
        traceRouteResult.append(TraceRouteResult.class.getName() + ": \n");
        traceRouteResult.append("hopCount             : " + this.hopCount + "\n");
        traceRouteResult.append("Is Test Valid?       : ");
        if (this.valid) {
            traceRouteResult.append("valid\n");
        } else {
            traceRouteResult.append("invalid\n");
        }
        traceRouteResult.append("Traceroute Hops      :\n");
        for (TraceHopData hop : this.traceHopList) {
            traceRouteResult.append("\t"
                    + hop.getHop()
                    + "\t"
                    + hop.getHopHostName()
                    + "\t[" + hop.getHopIp()
                    + "]\t" + hop.getMinIcmp() + " ns" + "\n");
        }
        traceRouteResult.append("--------------------------------------------------------------------------------\n");
        return traceRouteResult.toString();
    }
}
