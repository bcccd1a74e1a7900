/*
 * Gathers the display labels, heading texts and small string fragments for a QC metrics report
 * into one holder of static strings. The fields are static but not final, so an assignment
 * anywhere changes the value for every reader.
 */
package com.telvizo.genepanel.constants;

public class QCMetricKeys {
    public static String Overall_metrics_for_all_reads_in_BAM_file = "Overall metrics for all reads in BAM file";

    public static String Overall_metrics_related_to_analyzable_target_regions = "Overall metrics related to analyzable target regions";

    /**
     * Both percentage headings end in a colon, so whatever text follows them completes the phrase.
     */
    public static String Percentage_of_analyzable_target_regions_covered_by = "Percentage of analyzable target regions covered by:";
    public static String Percentage_of_analyzable_target_region_bases_with = "Percentage of analyzable target region bases with:";

    public static String TOTAL_READS = "Number of reads in bam file";
    public static String Number_of_multiply_mapped_reads = "Number of reads mapping to multiple genomic locations";
    public static String Number_of_reads_in_analyzable_target_regions = "Number of reads in analyzable target regions";
    /**
     * The {0} slot must be filled with a number before display; with 100 it reads "Number of reads
     * +/- 100bp covered region".
     */
    public static String Number_of_reads_with_padding = "Number of reads +/- {0}bp covered region";
    public static String Median_QV_of_quality_mapped_bases = "Median QV bases used in variant calling";
    public static String Total_Bases_covered_regions = "Number of sequenced bases in covered regions";

    public static String Average_Read_Length = "Average Read Length";
    public static String Average_read_depth_in_covered_regions = "Average read depth in covered regions";
    public static String Total_high_quality_mapped_bases = "Total high quality mapped bases";
    public static String Total_high_quality_uniquely_mapped_reads = "Number of reads in bam file passing mapping quality filters";
    public static String Total_target_bases_analyzable =  "Number of genomic bases in analyzable target region";
    public static String Percentage_of_covered_regions_with_zero_coverage = "Percentage of covered regions with zero coverage";

    /**
     * BLANK is a single space, while EMPTY_STRING is zero-length; the two are not interchangeable.
     */
    public static String BLANK = " ";

    public static String REGION_COVERED_VS_READ_DEPTH = "Coverage plot";

    public static String PERCENT_OF_STRING = "% of";
    public static String BASES_STRING = "bases";

    public static String EMPTY_STRING = "";

    public static String DASH = "-";

    public static String CUMULATIVE_READ_DEPTH = "Cumulative Read Depth";

    public static String UNDERSCORE_STRING = "_";

    /**
     * Holds a properties file name, not a label.
     */
    public static String QCREPORT_PROPERTIES = "QCMetrics.properties";

    public static String SEPARATOR_STRING = "###!!";


    /**
     * Ten read-depth labels, rising from 1 to 10000 reads.
     */
    public static String at_least_1_read = "at least 1 read";
    public static String at_least_5_reads = "at least 5 reads";
    public static String at_least_10_reads = "at least 10 reads";
    public static String at_least_20_reads = "at least 20 reads";
    public static String at_least_50_reads = "at least 50 reads";
    public static String at_least_100_reads = "at least 100 reads";
    public static String at_least_200_reads = "at least 200 reads";
    public static String at_least_500_reads = "at least 500 reads";
    public static String at_least_1000_reads = "at least 1000 reads";
    public static String at_least_10000_reads = "at least 10000 reads";
}
