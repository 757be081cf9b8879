package welroren.secsignersigg;

/**
 * Content signed apart from its signature, given as the content or as its digest.
 */
public class DetachedContent
{
    private final byte[] content;
    /**
     * Not final: setDigest fills it once it has been computed from the content.
     */
    private byte[] digest;

    /**
     * @param content The content, or null when only the digest is known.
     * @param digest The content's digest, or null to compute it from the content when needed.
     */
    public DetachedContent(byte[] content, byte[] digest)
    {
        // Both may be null; nothing here checks that either one is given.
        this.content = content;
        this.digest = digest;
    }

    public byte[] getContent()
    {
        return content;
    }

    public byte[] getDigest()
    {
        return digest;
    }

    /**
     * Keeps the digest computed from the content for later checks.
     */
    public void setDigest(byte[] digest)
    {
        this.digest = digest;
    }
}
