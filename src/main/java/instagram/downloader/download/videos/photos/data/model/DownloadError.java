/*
 * Describes one failed download as a pair: a type saying whether the failure belongs to a post or
 * a file, and a numeric code drawn from the shared static constants.
 */
package instagram.downloader.download.videos.photos.data.model;

public class DownloadError {
    public int type, code;
    /**
     * The codes fall into 1xxx, 2xxx and 3xxx ranges plus five-digit values; type and code are
     * plain ints, so callers compare them with ==.
     */
    public static int typePost = 1, typeFile = 2, codeNetworkError = 1004,
            codeConnectFailed = 1002, codeCancelled = 1003,
            codeHttpError = 2004, codeTimeout = 1001,
            codeNotFound =2001, codeTooManyRequests = 2002,
            codeServerError=2003, codeThreeThousandTwo=3002,
            codeThreeThousandThree = 3003, codeThreeThousandSix = 3006,
            codeThirtyThousandOne = 30041, codeThreeThousandQuarter = 3004,
            codeThreeThousandFive = 3005, codeThreeThousandSeven = 3007,
            codeThreeThousandEight = 3008, codeThreeThousandNine = 3009,
            codeThirtyThousandTwo = 30051, codeThirtyThousandThree = 30052,
            codeThirtyThousandFour = 30053, codeThirtyThousandSix = 30054,
            codeThreeThousandTen = 3010;

    public DownloadError(int type, int code, Exception e, String link){
        this.type = type;
        this.code = code;
    }

}
