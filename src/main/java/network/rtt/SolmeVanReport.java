/*
 * Holds a solmeVan level with stability and delay evaluations and scores, and prints the levels by
 * name through QualityLevels.
 */
package network.rtt;

import app.quality.QualityLevels;

public class SolmeVanReport {
    /**
     * Evaluations start at level 3 and scores at -1 until assigned. toString prints neither score.
     */
    public int stabilityEvaluation = 3;
    public int delayEvaluation = 3;
    public int stabilityScore = -1;
    public int delayScore = -1;
    public int solmeVan;

    public SolmeVanReport(int solmeVan) {
        this.solmeVan = solmeVan;
    }

    @Override
    public String toString() {
        return "SolmeVanReport{" +
            "solmeVan=" + QualityLevels.nameOf(solmeVan) +
            ", stabilityEvaluation=" + QualityLevels.nameOf(stabilityEvaluation) +
            ", delayEvaluation=" + QualityLevels.nameOf(delayEvaluation) +
            "}";
    }

    /**
     * Returns the level name for solmeVan, not the raw integer.
     */
    public String getSolmeVan() {
        return QualityLevels.nameOf(solmeVan);
    }
}
