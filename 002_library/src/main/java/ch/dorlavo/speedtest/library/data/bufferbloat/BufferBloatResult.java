package ch.dorlavo.speedtest.library.data.bufferbloat;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

/**
 * Class for the result of a bufferbloat test.
 * Only holds {@link BufferBloatPhaseResult} for the different test phases (unsaturated, saturated download and saturated upload).
 */
public class BufferBloatResult extends Result
{
    /**
     * Phases are held by reference as passed to from(), and any of them may be null.
     */
    private BufferBloatPhaseResult unsaturated = null;
    private BufferBloatPhaseResult saturatedDownload = null;
    private BufferBloatPhaseResult saturatedUpload = null;

    /**
     * Private so that instances are only built through from().
     */
    private BufferBloatResult()
    {

    }

    /**
     * Returns a {@link BufferBloatResult} to make the different phases, given in the parameters, accessible.
     * @param unsaturated {@link BufferBloatPhaseResult} of unsaturated phase of bufferbloat measurement
     * @param saturatedDownload {@link BufferBloatPhaseResult} of download phase of bufferbloat measurement, can be null!
     * @param saturatedUpload {@link BufferBloatPhaseResult} of upload phase of bufferbloat measurement, can be null!
     * @return {@link BufferBloatResult} to make the different phase results accessible
     */
    public static BufferBloatResult from(BufferBloatPhaseResult unsaturated, BufferBloatPhaseResult saturatedDownload,
                                         BufferBloatPhaseResult saturatedUpload)
    {
        // No null checks are done: a missing phase stays null, and toString() prints it as "null".
        BufferBloatResult r = new BufferBloatResult();
        r.unsaturated = unsaturated;
        r.saturatedDownload = saturatedDownload;
        r.saturatedUpload = saturatedUpload;

        return r;
    }

    /**
     * Returns the field unsaturated of the {@link BufferBloatResult}.
     * @return the {@link BufferBloatPhaseResult}
     */
    public BufferBloatPhaseResult getUnsaturated()
    {
        return unsaturated;
    }
    /**
     * Returns the field saturatedDownload of the {@link BufferBloatResult}.
     * @return the {@link BufferBloatPhaseResult}
     */
    public BufferBloatPhaseResult getSaturatedDownload()
    {
        return saturatedDownload;
    }

    /**
     * Returns the field saturatedUpload of the {@link BufferBloatResult}.
     * @return the {@link BufferBloatPhaseResult}
     */
    public BufferBloatPhaseResult getSaturatedUpload()
    {
        return saturatedUpload;
    }

    @Override
    public ResultType getResultType()
    {
        return ResultType.BUFFERBLOAT_RESULT;
    }

    @Override
    public String toString()
    {
        // Each phase appears through its own toString(), so this output nests the phase
        // statistics.
        return "BufferBloatResultextends{" +
                "unsaturated=" + unsaturated +
                ", saturatedDownload=" + saturatedDownload +
                ", saturatedUpload=" + saturatedUpload +
                '}';
    }

    /**
     * Nothing to recompute: the phase statistics are derived in BufferBloatPhaseResult.from().
     */
    @Override
    public void recalculateResult()
    {

    }
}
