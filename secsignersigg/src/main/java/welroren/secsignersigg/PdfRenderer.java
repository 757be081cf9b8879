/*
 * Renders the pages of a parsed PDF document into a Swing panel, and also acts as the Printable
 * and Pageable used for printing. Painting first picks a layout: one page, two pages side by side,
 * or a continuous vertical strip. renderPage then sets up a page-to-device transform and loads the
 * page's fonts, XObjects, colour spaces, shadings and patterns into name-keyed tables. It parses
 * the content stream into operators, interprets them in executeOperators, and draws annotations
 * before and after. Graphics, text and path state live in fields, are saved and restored through
 * stateStack, and are swapped per form XObject through the deque fields. Decoded images are cached
 * per object up to a size limit, and optional TextCollector listeners receive text, glyphs and
 * shapes as they are drawn.
 */
package welroren.secsignersigg;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImagingOpException;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.VolatileImage;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class PdfRenderer
  extends JPanel
  implements Printable, Pageable
{
  private static final long serialVersionUID = -9181857700866506424L;
  /**
   * Document being rendered; while it is null, page lookups return null and paintPage logs a
   * warning and returns.
   */
  private PdfDocument doc;
  /**
   * True only when this renderer built the document from bytes; dispose and setDocument then
   * release it.
   */
  private boolean ownsDoc;
  /**
   * Parsed operators per zero-based page, used only when cacheContent is set; getCachedContent
   * creates the map lazily and clearContentCache drops it.
   */
  private HashMap<Integer, List<ContentOperator>> contentCache;
  /**
   * Live interpreter state: renderPage replaces these at the start of each page and restoreState
   * replaces them wholesale, so code reads them through the fields rather than holding references.
   */
  private TextState textState;
  private PathState path;
  private GraphicsState graphicsState;
  /**
   * Target Graphics2D, set at the start of renderPage; every drawing helper paints through it.
   */
  private Graphics2D graphics;
  /**
   * Accelerated off-screen buffer for the single and two-page layouts; it is recreated when it
   * becomes incompatible and dropped by releaseBuffers.
   */
  private VolatileImage volatileBuffer;
  /**
   * Rendered page images for continuous mode, indexed by page and sized to the page count; entries
   * are filled when a page becomes visible and nulled by CacheCleanThread.
   */
  private BufferedImage[] pageImages;
  /**
   * Decoded images keyed as obj_ plus object number, an underscore and the XObject name; entries
   * are added only outside print mode and while cacheFull is false.
   */
  private Hashtable<String, BufferedImage> imageCache;
  /**
   * Per-image flag keyed by the image key plus _ConvolveOp, recording whether the decoded image
   * had one bit per pixel.
   */
  private Hashtable<String, Object> imageCacheFlags;
  /**
   * Image keys whose decoding gave no image; later Do operators skip them until clearImageCache
   * runs.
   */
  private HashSet<String> failedImages;
  /**
   * Set once cacheSize passes maxCacheSize; it stops further inserts until clearImageCache resets
   * it.
   */
  private boolean cacheFull;
  /**
   * Limit on cached image data, counted in DataBuffer elements rather than bytes.
   */
  private int maxCacheSize = 60000000;
  private int cacheSize;
  /**
   * When false, switching to another page clears the image cache.
   */
  private boolean keepImageCache;
  /**
   * Together with continuous mode, this enables the page image array's cleaning thread.
   */
  private boolean cachePages;
  private boolean renderAnnotations = true;
  /**
   * Background thread that trims pageImages; null when it is not needed.
   */
  private CacheCleanThread cacheThread;
  /**
   * Clip of the target Graphics2D when the page began; every re-application of the PDF clip is
   * intersected with it.
   */
  private Shape clipShape;
  /**
   * Shape of the last clip path installed by endPath; the shading fill uses it in preference to
   * the current path.
   */
  private Shape lastPath;
  /**
   * False after any change to size, mode or page; the next paint then drops the buffers and
   * revalidates the parent.
   */
  private boolean layoutDone;
  /**
   * Panel size in pixels for the current layout and zoom, as computed by updateLayout.
   */
  private int pageWidth;
  private int pageHeight;
  /**
   * Scale from PDF units to pixels; 1.0 maps one unit to one pixel.
   */
  private float zoom = 1.0F;
  /**
   * Zero-based page. Continuous and two-page painting set it in turn to each page being rendered,
   * because helpers such as endPath and setGraphicsState read it.
   */
  private int currentPage;
  /**
   * Layout modes; setting one clears the other.
   */
  private boolean continuous;
  private boolean twoPage;
  /**
   * Gap between pages in PDF units; it is multiplied by zoom wherever it is drawn or used in
   * offsets.
   */
  private final int pageGap = 20;
  /**
   * Snapshots pushed by saveState and popped by restoreState; each holds clones of the graphics,
   * text and path state, the matrix and the clip.
   */
  private Stack<HashMap<String, Object>> stateStack;
  /**
   * Fonts by resource name; cleared whenever the current page changes.
   */
  private Hashtable<String, PdfFont> fontsByName;
  /**
   * Parsed fonts by PDF object number, kept across pages so each font object is parsed only once.
   */
  private Hashtable<Integer, PdfFont> fontsByRef;
  private Hashtable<String, PdfDictionary> xObjects;
  /**
   * Outer XObject tables saved while a form runs with its own table; the colour space, shading,
   * pattern and matrix deques follow the same push and pop order in drawFormXObject.
   */
  private Deque<Hashtable<String, PdfDictionary>> xObjectStack;
  private Deque<Matrix> matrixStack;
  /**
   * Open marked-content tags, pushed by beginMarkedContent and popped by endMarkedContent.
   */
  private Stack<String> markedStack;
  /**
   * Entries from marked-content sections tagged /OC; executeOperators only checks whether it is
   * empty.
   */
  private Stack<String> ocStack;
  /**
   * Colour space resource entries by name; references are resolved and written back on first use
   * in setColorSpace.
   */
  private Hashtable<String, PdfObject> colorSpaces;
  /**
   * ColorSpaceInfo built per name, so selecting the same name again skips rebuilding; changing
   * page does not clear it, only reset does.
   */
  private Hashtable<String, ColorSpaceInfo> colorSpaceCache;
  private Deque<Hashtable<String, PdfObject>> colorSpaceStack;
  
  /**
   * Shading resources by name, turned into ShadingPattern objects when they are loaded.
   */
  private Hashtable<String, ShadingPattern> shadings;
  private Deque<Hashtable<String, ShadingPattern>> shadingStack;
  /**
   * Pattern dictionaries by name, read by paintPath when the fill space is a pattern space.
   */
  private Hashtable<String, PdfDictionary> patterns;
  private Deque<Hashtable<String, PdfDictionary>> patternStack;
  
  /**
   * Set after an OutOfMemoryError while painting; from then on paintComponent only paints the
   * plain panel background.
   */
  private boolean paintFailed;
  /**
   * Text collectors by zero-based page; renderPage copies the one for its page into
   * contentListener.
   */
  private Map<Integer, TextCollector> pageListeners;
  /**
   * Collector for the page being rendered, or null; it still receives text and shapes when
   * hideContent suppresses drawing.
   */
  private TextCollector contentListener;
  /**
   * When true, drawing calls are skipped while state changes and collector callbacks still happen.
   */
  private boolean hideContent;
  /**
   * Keeps the parsed operators of each page, so rendering the page again skips parsing.
   */
  private boolean cacheContent;
  /**
   * Scratch buffers reused on each call: numbers between strings of a TJ array, the bytes of the
   * current string, and the hex digit pair read by readCharCode.
   */
  private ByteArrayOutputStream leadingBuffer = new ByteArrayOutputStream();
  private ByteArrayOutputStream textBuffer = new ByteArrayOutputStream();
  private ByteArrayOutputStream hexBuffer = new ByteArrayOutputStream();
  /**
   * Font size, horizontal scaling and rise as a 3x3 row-vector matrix, refilled on each text show.
   */
  private double[][] fontScaleMatrix = new double[3][3];
  /**
   * Per-glyph advance; only its [2][0] translation entry is ever changed.
   */
  private double[][] textOffsetMatrix = {{1.0D, 0.0D, 0.0D}, {0.0D, 1.0D, 0.0D}, {0.0D, 0.0D, 1.0D}};
  /**
   * Translation used by moveText; only row 2 is changed.
   */
  private double[][] translationMatrix = {{1.0D, 0.0D, 0.0D}, {0.0D, 1.0D, 0.0D}, {0.0D, 0.0D, 1.0D}};
  /**
   * Scratch arrays for rectangle and matrix operands, overwritten on every use.
   */
  private float[] rectBuffer = new float[4];
  private float[] matrixBuffer = new float[6];
  /**
   * Identity in PDF's six-number a b c d e f form; callers clone it before changing entries.
   */
  private final float[] IDENTITY_MATRIX = { 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F };
  
  /**
   * Annotation subtypes drawn from their appearance stream, field value or Contents in the second
   * annotation pass; there, subtypes outside this set other than StrikeOut2 are logged as unknown.
   */
  private static final HashSet<String> ANNOT_SUBTYPES;
  
  static
  {
    new ColorConvertOp(GraphicsState.getRenderingHints());
    ANNOT_SUBTYPES = new HashSet<String>();
    ANNOT_SUBTYPES.add("Text");
    ANNOT_SUBTYPES.add("FreeText");
    ANNOT_SUBTYPES.add("Watermark");
    ANNOT_SUBTYPES.add("Link");
    ANNOT_SUBTYPES.add("Stamp");
    ANNOT_SUBTYPES.add("Popup");
    ANNOT_SUBTYPES.add("Caret");
    ANNOT_SUBTYPES.add("WJAnnot");
    ANNOT_SUBTYPES.add("StrikeOut");
    ANNOT_SUBTYPES.add("Widget");
    ANNOT_SUBTYPES.add("Circle");
    ANNOT_SUBTYPES.add("Square");
    ANNOT_SUBTYPES.add("Line");
  }
  
  /**
   * Without a document, getPage returns null and paintPage returns early until setDocument is
   * called.
   */
  public PdfRenderer()
  {
    initFields();
  }
  
  /**
   * The caller keeps ownership of the document, so dispose does not release it.
   */
  public PdfRenderer(PdfDocument doc)
  {
    this.doc = doc;
    initFields();
    setBackground(new Color(224, 223, 227));
  }
  
  /**
   * Parses the bytes into a new document that this renderer owns and releases in dispose or
   * setDocument.
   */
  public PdfRenderer(byte[] pdfBytes)
    throws ParseException, PdfException
  {
    this(new PdfDocument(pdfBytes));
    this.ownsDoc = true;
  }
  
  /**
   * Creates empty tables and stacks and fresh text, graphics and path states; it runs in the
   * constructors and at the end of reset.
   */
  private final void initFields()
  {
    this.stateStack = new Stack<HashMap<String, Object>>();
    this.fontsByName = new Hashtable();
    this.fontsByRef = new Hashtable();
    this.xObjects = new Hashtable();
    this.colorSpaces = new Hashtable();
    this.colorSpaceCache = new Hashtable();
    this.patterns = new Hashtable();
    this.shadings = new Hashtable();
    this.markedStack = new Stack<String>();
    this.ocStack = new Stack<String>();
    this.shadingStack = new LinkedList<Hashtable<String,ShadingPattern>>();
    this.colorSpaceStack = new LinkedList<Hashtable<String,PdfObject>>();
    this.patternStack = new LinkedList<Hashtable<String,PdfDictionary>>();
    this.xObjectStack = new LinkedList<Hashtable<String,PdfDictionary>>();
    this.matrixStack = new LinkedList<Matrix>();
    this.imageCache = new Hashtable();
    this.imageCacheFlags = new Hashtable();
    this.failedImages = new HashSet<String>();
    this.textState = new TextState();
    this.graphicsState = new GraphicsState();
    this.path = new PathState();
    this.pageListeners = new HashMap<Integer, TextCollector>();
  }
  
  /**
   * Clears tables and stacks, drops the states, content cache, page buffers and image cache, then
   * calls initFields, which replaces every table, including those not cleared here.
   */
  private final void reset()
  {
    if (this.stateStack != null) {
      this.stateStack.clear();
    }
    if (this.fontsByName != null) {
      this.fontsByName.clear();
    }
    if (this.fontsByRef != null) {
      this.fontsByRef.clear();
    }
    if (this.xObjects != null) {
      this.xObjects.clear();
    }
    if (this.colorSpaces != null) {
      this.colorSpaces.clear();
    }
    if (this.patterns != null) {
      this.patterns.clear();
    }
    if (this.matrixStack != null) {
      this.matrixStack.clear();
    }
    if (this.xObjectStack != null) {
      this.xObjectStack.clear();
    }
    if (this.colorSpaceStack != null) {
      this.colorSpaceStack.clear();
    }
    if (this.shadingStack != null) {
      this.shadingStack.clear();
    }
    if (this.patternStack != null) {
      this.patternStack.clear();
    }
    this.textState = null;
    this.graphicsState = null;
    this.path = null;
    clearContentCache();
    releaseBuffers();
    clearImageCache();
    initFields();
  }
  
  /**
   * Empties each cached operator list before dropping the map, so the next getCachedContent starts
   * a new map.
   */
  private final void clearContentCache()
  {
    if (this.contentCache != null)
    {
      for (List<ContentOperator> operators : this.contentCache.values()) {
        operators.clear();
      }
      this.contentCache.clear();
      this.contentCache = null;
    }
  }
  
  /**
   * Returns the cached operators of a page, or null. The map is created here on first use, sized
   * to the page count, and renderPage relies on that before it stores freshly parsed operators.
   */
  public List<ContentOperator> getCachedContent(int pageNumber)
  {
    if (this.contentCache == null) {
      this.contentCache = new HashMap<Integer, List<ContentOperator>>(getNumberOfPages());
    }
    return this.contentCache.get(Integer.valueOf(pageNumber));
  }
  
  /**
   * Stores the zoom and derives the panel size. Two-page: both widths plus the gap, with the
   * taller height. Continuous: the widest page, and all page heights plus the gaps. Otherwise a
   * single page. Example in continuous mode with two 600x800 pages at zoom 1: width 600, height
   * 800 + 800 + 20 = 1620. An unknown page number falls back to page 0.
   */
  private final void updateLayout(int pageNumber, float scale, boolean changePage)
  {
    int numberOfPages;
    this.zoom = scale;
    PdfPage page = getPage(pageNumber);
    if (page == null)
    {
      Logger.debug("Could not find pdf documents page no " + (pageNumber + 1));
      page = getPage(0);
    }
    if (changePage) {
      setCurrentPage(pageNumber, false);
    }
    if ((this.twoPage) && (this.doc.getPageCount() > 1))
    {
      PdfPage nextPage = this.doc.getPage(Math.min(pageNumber + 1, this.doc.getPageCount()));
      if (nextPage == null) {
        nextPage = page;
      }
      this.pageWidth = ((int)((page.getDisplayWidth() + nextPage.getDisplayWidth() + pageGap) * this.zoom));
      this.pageHeight = ((int)(Math.max(page.getDisplayHeight(), nextPage.getDisplayHeight()) * this.zoom));
    }
    else if ((this.continuous) && (this.doc.getPageCount() > 1))
    {
      numberOfPages = getNumberOfPages();
      float width = 0.0F;
      float height = 0.0F;
      for (int i = 0; i < numberOfPages; i++)
      {
        page = getPage(i);
        width = Math.max(page.getDisplayWidth(), width);
        // Heights are scaled and truncated per page, while the width is scaled once after the
        // loop.
        height += (int)(page.getDisplayHeight() * scale);
      }
      height += pageGap * (numberOfPages - 1) * this.zoom;
      
      this.pageWidth = ((int)(width * this.zoom));
      this.pageHeight = ((int)height);
    }
    else
    {
      this.pageWidth = ((int)(page.getDisplayWidth() * this.zoom));
      this.pageHeight = ((int)(page.getDisplayHeight() * this.zoom));
    }
    // Setting the preferred size as well lets an enclosing scroll pane take up the new extent.
    setSize(this.pageWidth, this.pageHeight);
    setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
  }
  
  /**
   * Keeps CacheCleanThread running only while continuous mode and page caching are both on. A
   * thread that has stopped is replaced by a new one, because a Java Thread cannot be started
   * twice.
   */
  private final void updateCacheThread()
  {
    if ((this.continuous) && (this.cachePages)) {
      if (this.cacheThread == null)
      {
        this.cacheThread = new CacheCleanThread();
        this.cacheThread.setPriority(Thread.MIN_PRIORITY);
        this.cacheThread.start();
      }
      else if (!this.cacheThread.isRunning())
      {
        this.cacheThread = new CacheCleanThread();
        this.cacheThread.setPriority(Thread.MIN_PRIORITY);
        this.cacheThread.start();
      }
    } else if (this.cacheThread != null) {
      this.cacheThread.requestStop();
      this.cacheThread = null;
    }
  }
  
  /**
   * Draws one page: the page transform, resources, fresh state, highlight annotations, content
   * operators, then the other annotations. printing skips annotations without the print flag,
   * clearPage applies the transform and paints white first, and printMode goes to the graphics
   * state, where it also keeps images out of the cache.
   */
  private final void renderPage(Graphics2D graph, PdfPage page, int pageNumber, boolean printing, boolean clearPage, boolean printMode)
    throws ParseException
  {
    long start = System.currentTimeMillis();
    AffineTransform transform = new AffineTransform();
    transform.scale(this.zoom, this.zoom);
    // A missing page is painted as a white rectangle of the panel size.
    if (page == null)
    {
      graph.transform(transform);
      
      graph.setColor(Color.white);
      graph.fillRect(0, 0, this.pageWidth, this.pageHeight);
      return;
    }
    // Scales by zoom, rotates about the page centre, then flips y and shifts by the page origin so
    // PDF's upward y runs down the screen. Example at zoom 1, rotation 0, height 842 and origin
    // 0,0: PDF point (0,0) lands at device (0,842), and (0,842) lands at (0,0).
    transform.translate(page.getDisplayWidth() / 2.0F, page.getDisplayHeight() / 2.0F);
    transform.rotate(Math.toRadians(page.getRotation()));
    transform.translate(-page.getWidth() / 2.0F, -page.getHeight() / 2.0F);
    
    transform.translate(0.0D, page.getHeight());
    transform.scale(1.0D, -1.0D);
    transform.translate(-page.getOriginX(), -page.getOriginY());
    // When clearPage is false the Graphics2D is used with whatever transform it already has;
    // renderBuffer relies on this for the second page of the two-page layout.
    if (clearPage)
    {
      graph.transform(transform);
      graph.setColor(Color.white);
      graph.fillRect(0, 0, this.pageWidth, this.pageHeight);
    }
    // Page fonts are loaded first. Document resources then load with -1, so their XObjects keep
    // plain names, and page resources load with the page number, so theirs get the page suffix.
    loadPageResources(page);
    
    processResourceDict(this.doc.getResources(), -1);
    processResourceDict(page.getResources(), pageNumber);
    this.graphics = graph;
    this.graphics.setRenderingHints(GraphicsState.getRenderingHints());
    this.contentListener = this.pageListeners.get(Integer.valueOf(pageNumber));
    
    // The base clip is read before any PDF clip is installed; restoreState and endPath intersect
    // later clips with it.
    this.clipShape = graph.getClip();
    
    // each page starts in the default graphics and text state
    this.graphicsState = new GraphicsState();
    this.textState = new TextState();
    this.graphicsState.setPrintMode(printMode);
    // This pass draws only Highlight annotations, before the content, so page content is painted
    // over them.
    if (!this.hideContent) {
      drawAnnotations(page, printing, true);
    }
    // Content starts from an identity CTM because the page transform already sits on the
    // Graphics2D.
    this.graphicsState.setMatrix(Matrix.identity(3));
    
    List<ContentOperator> contentOperators = null;
    // getCachedContent must run before the put below, because it creates contentCache.
    if (this.cacheContent) {
      contentOperators = getCachedContent(pageNumber);
    }
    if (contentOperators == null)
    {
      byte[] content = page.getContent();
      if (content != null) {
        contentOperators = ContentParser.parse(content);
      } else {
        Logger.warn("Page " + pageNumber + " has no page content.");
        contentOperators = Collections.emptyList();
      }
      if (this.cacheContent) {
        this.contentCache.put(Integer.valueOf(pageNumber), contentOperators);
      }
    }
    // A ParseException from an unknown or malformed operator ends the page here and propagates, so
    // the second annotation pass is skipped.
    executeOperators(contentOperators);
    // Without caching, the list is emptied after use.
    if (!this.cacheContent) {
      contentOperators.clear();
    }
    // The second annotation pass starts again from identity, whatever matrix the content left
    // behind.
    this.graphicsState.setMatrix(Matrix.identity(3));
    drawAnnotations(page, printing, false);
    
    this.graphicsState.setStrokeColor(Color.black);
    this.graphicsState.setFillColor(Color.black);
    
    Logger.debug("PDF page " + (pageNumber + 1) + " rendered in " + (System.currentTimeMillis() - start) + "ms.");
  }
  
  /**
   * Parses the page's own font resources and registers each one under its resource name.
   */
  private final void loadPageResources(PdfPage page)
    throws ParseException
  {
    page.parseFonts();
    for (Iterator it = page.fontEntries(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry)it.next();
      registerFont((String)entry.getKey(), (PdfDictionary)entry.getValue());
    }
  }
  
  /**
   * Fonts are shared by object number: a second resource name for an already parsed font object
   * gets the same PdfFont.
   */
  private final void registerFont(String fontName, PdfDictionary font)
    throws ParseException
  {
    Integer ref = font.getObjectNumber();
    PdfFont parsedFont = this.fontsByRef.get(ref);
    if (parsedFont != null)
    {
      this.fontsByName.put(fontName, parsedFont);
    }
    else
    {
      parsedFont = new PdfFont(this.doc, font);
      this.fontsByName.put(fontName, parsedFont);
      this.fontsByRef.put(ref, parsedFont);
    }
  }
  
  /**
   * Sends each known resource category to its loader; other keys, such as ExtGState, are ignored
   * here, and setGraphicsState reads ExtGState directly. Only the XObject loader uses pageNumber.
   */
  private final void processResourceDict(PdfDictionary resDict, int pageNumber)
    throws ParseException
  {
    if (resDict == null) {
      return;
    }
    String resName = null;
    for (Iterator it = resDict.keys(); it.hasNext();)
    {
      resName = (String)it.next();
      
      PdfObject res = resDict.get(resName);
      if (resName.equals("Font")) {
        loadFonts(res);
      } else if (resName.equals("XObject")) {
        loadXObjects(res, pageNumber);
      } else if (resName.equals("ColorSpace")) {
        loadColorSpaces(res);
      } else if (resName.equals("Shading")) {
        loadShadings(res);
      } else if (resName.equals("Pattern")) {
        loadPatterns(res);
      }
    }
  }
  
  /**
   * Accepts a reference, a name-to-font dictionary (one without a Type key) or, when Type is
   * present, a single font dictionary registered under its own Name entry. A typed dictionary
   * without Name is skipped.
   */
  private final void loadFonts(PdfObject fontObj)
    throws ParseException
  {
    if (fontObj == null) {
      return;
    }
    if ((fontObj instanceof PdfReference)) {
      fontObj = this.doc.resolve(fontObj.getObjectNumber());
    }
    if ((fontObj instanceof PdfDictionary))
    {
      PdfDictionary fontsDict = (PdfDictionary)fontObj;
      if (fontsDict.get("Type") == null)
      {
        Iterator it = fontsDict.keys();
        while (it.hasNext())
        {
          String fontName = (String)it.next();
          PdfObject font = fontsDict.lookup(fontName);
          if ((font instanceof PdfDictionary)) {
            registerFont(fontName, (PdfDictionary)font);
          } else {
            // Entries that are not dictionaries are logged and skipped.
            Logger.warn("Found pdf object for font '" + fontName + "' of type " + font.getClass().getName() + " which cannot be processed");
          }
        }
      }
      else if (fontsDict.get("Name") != null)
      {
        registerFont(((PdfName)fontsDict.get("Name")).getName(), fontsDict);
      }
    }
  }
  
  /**
   * Resolves the Pattern resource if it is a reference and stores each entry by name, resolving
   * references, so paintPath can fetch pattern dictionaries directly. Any other object type raises
   * ParseException.
   */
  private final void loadPatterns(PdfObject patternObj)
    throws ParseException
  {
    PdfDictionary patternsDict = null;
    if ((patternObj instanceof PdfReference))
    {
      PdfReference ref = (PdfReference)patternObj;
      patternsDict = (PdfDictionary)this.doc.resolve(ref.getObjectNumber());
    }
    else if ((patternObj instanceof PdfDictionary))
    {
      patternsDict = (PdfDictionary)patternObj;
    }
    else
    {
      throw new ParseException("type of ColorSpace isn't supported yet (" + patternObj.getClass().getName() + ")", 0);
    }
    Iterator it = patternsDict.keys();
    while (it.hasNext())
    {
      String patternName = (String)it.next();
      PdfObject patternSub = patternsDict.get(patternName);
      if ((patternSub instanceof PdfReference))
      {
        PdfReference ref = (PdfReference)patternSub;
        patternSub = this.doc.resolve(ref.getObjectNumber());
      }
      this.patterns.put(patternName, (PdfDictionary)patternSub);
    }
  }
  
  /**
   * Builds a ShadingPattern for each entry when the resources load; the shading fill later finds
   * it by name.
   */
  private final void loadShadings(PdfObject shadingObj)
    throws ParseException
  {
    PdfDictionary shadingsDict = null;
    if ((shadingObj instanceof PdfReference))
    {
      PdfReference ref = (PdfReference)shadingObj;
      shadingsDict = (PdfDictionary)this.doc.resolve(ref.getObjectNumber());
    }
    else if ((shadingObj instanceof PdfDictionary))
    {
      shadingsDict = (PdfDictionary)shadingObj;
    }
    else
    {
      throw new ParseException("type of Shading isn't supported yet (" + shadingObj.getClass().getName() + ")", 0);
    }
    Iterator it = shadingsDict.keys();
    while (it.hasNext())
    {
      String shadingName = (String)it.next();
      PdfObject shadingSub = shadingsDict.lookup(shadingName);
      ShadingPattern sp = new ShadingPattern(shadingName, (PdfDictionary)shadingSub, this.doc);
      this.shadings.put(shadingName, sp);
    }
  }
  
  /**
   * Stores each entry as lookup returns it; setColorSpace resolves any reference left over on
   * first use and writes the result back.
   */
  private final void loadColorSpaces(PdfObject csDict)
    throws ParseException
  {
    PdfDictionary colorSpacesDict = null;
    if ((csDict instanceof PdfReference))
    {
      PdfReference ref = (PdfReference)csDict;
      colorSpacesDict = (PdfDictionary)this.doc.resolve(ref.getObjectNumber());
    }
    else if ((csDict instanceof PdfDictionary))
    {
      colorSpacesDict = (PdfDictionary)csDict;
    }
    else
    {
      throw new ParseException("type of ColorSpace isn't supported yet (" + csDict.getClass().getName() + ")", 0);
    }
    Iterator it = colorSpacesDict.keys();
    while (it.hasNext())
    {
      String csName = (String)it.next();
      PdfObject colorSpace = colorSpacesDict.lookup(csName);
      this.colorSpaces.put(csName, colorSpace);
    }
  }
  
  /**
   * Accepts a reference, a dictionary, or an array of dictionaries and references; any other type
   * raises ParseException, and a null value is ignored.
   */
  private final void loadXObjects(PdfObject xobjDict, int pageNumber)
    throws ParseException
  {
    if ((xobjDict instanceof PdfReference)) {
      xobjDict = this.doc.resolve(xobjDict.getObjectNumber());
    }
    if (xobjDict == null) {
      return;
    }
    if ((xobjDict instanceof PdfDictionary))
    {
      registerXObjects((PdfDictionary)xobjDict, pageNumber);
    }
    else if ((xobjDict instanceof PdfArray))
    {
      PdfArray list = (PdfArray)xobjDict;
      for (int i = 0; i < list.size(); i++)
      {
        PdfObject item = list.get(i);
        if ((item instanceof PdfReference)) {
          item = this.doc.resolve(item.getObjectNumber());
        }
        if ((item instanceof PdfDictionary)) {
          registerXObjects((PdfDictionary)item, pageNumber);
        }
      }
    }
    else
    {
      throw new ParseException("type of XObject isn't supported yet (" + xobjDict.getClass().getName() + ")", 0);
    }
  }
  
  /**
   * Registers each entry that is an XObject, image or form under the naming rule below. It then
   * recurses into the entry's Resources and XObject keys, so names used inside nested forms are
   * found too. Names already present as plain keys are skipped, so the first registration wins.
   */
  private final void registerXObjects(PdfDictionary xobjDict, int pageNumber)
    throws ParseException
  {
    if (xobjDict == null) {
      return;
    }
    Iterator it = xobjDict.keys();
    while (it.hasNext())
    {
      String xobjectName = (String)it.next();
      PdfObject xobj = xobjDict.lookup(xobjectName);
      if ((xobj instanceof PdfDictionary))
      {
        PdfDictionary xobjDictionary = (PdfDictionary)xobj;
        if (this.xObjects.containsKey(xobjectName)) {
          continue;
        }
        if ((xobjDictionary.isType("XObject")) || (xobjDictionary.isSubtype("Image")) || (xobjDictionary.isSubtype("Form"))) {
          // page specific xobjects are stored with a page suffix, document wide ones under their plain name
          if (pageNumber < 0) {
            this.xObjects.put(xobjectName, xobjDictionary);
          } else {
            this.xObjects.put(xobjectName + "@page" + pageNumber, xobjDictionary);
          }
        }
        if (xobjDictionary.get("Resources") != null) {
          loadXObjects(xobjDictionary.get("Resources"), pageNumber);
        }
        if (xobjDictionary.get("XObject") != null) {
          loadXObjects(xobjDictionary.get("XObject"), pageNumber);
        }
      }
    }
  }
  
  /**
   * Removes child components, then draws each annotation; a failure in one is logged and the
   * others still draw.
   */
  private final void drawAnnotations(PdfPage page, boolean printing, boolean drawHighlightAnnotations)
  {
    removeAll();
    if ((!this.renderAnnotations) || (!page.hasAnnotations())) {
      return;
    }
    for (Iterator it = page.annotations(); it.hasNext();)
    {
      PdfDictionary annot = (PdfDictionary)it.next();
      try
      {
        drawAnnotation(annot, page, printing, drawHighlightAnnotations);
      }
      catch (Exception e)
      {
        Logger.logException(e);
      }
    }
  }
  
  /**
   * Draws one annotation located by its Rect. The first pass draws only Highlight. The second pass
   * draws a line for StrikeOut2; for subtypes in ANNOT_SUBTYPES it draws the appearance stream and
   * returns, or without one a text field value or signature placeholder, followed by the Contents
   * text unless the subtype is Stamp or Link.
   */
  private final void drawAnnotation(PdfDictionary annot, PdfPage page, boolean printing, boolean drawHighlightAnnotations)
    throws ParseException
  {
    PdfObject rectObj = annot.lookup("Rect");
    if (rectObj == null) {
      throw new ParseException("No object for annots rectangle: " + rectObj, 0);
    }
    if ((rectObj instanceof PdfArray))
    {
      PdfRectangle rect = PdfRectangle.fromArray((PdfArray)rectObj);
      // Annotations with zero width or height are skipped.
      if ((rect.width == 0.0F) || (rect.height == 0.0F)) {
        return;
      }
      PdfObject entry = annot.get("F");
      if ((entry instanceof PdfNumber))
      {
        PdfNumber fObj = (PdfNumber)entry;
        // Only the low four flag bits are kept. Bit values 1 and 2 always skip the annotation, and
        // when printing, one without bit value 4 is skipped too. Example: F 4 draws on screen and
        // in print, F 0 only on screen.
        int flags = fObj.intValue() & 0xF;
        
        if (((flags & 0x1) == 1) || ((flags & 0x2) == 2) || ((flags & 0x6) == 6)) {
          return;
        }
        if (((flags & 0x4) == 0) && (printing)) {
          return;
        }
      }
      String annotSubType = null;
      entry = annot.get("Subtype");
      if ((entry instanceof PdfName)) {
        annotSubType = ((PdfName)entry).getName();
      }
      if (StringUtil.isNullOrEmpty(annotSubType))
      {
        Logger.warn("Couldn't detect subtype of annotation: " + annot);
        return;
      }
      String fieldType = null;
      entry = annot.get("FT");
      if ((entry instanceof PdfName)) {
        fieldType = ((PdfName)entry).getName();
      }
      if (drawHighlightAnnotations)
      {
        if (annotSubType.equals("Highlight"))
        {
          PdfObject colorEntry = annot.get("C");
          if ((colorEntry instanceof PdfArray))
          {
            PdfArray cArray = (PdfArray)colorEntry;
            
            // Each of the first three entries that is a real adds 255 times its value, scaled into
            // one byte with red highest. Example [1.0 0.0 0.5]: 16711680 + 0 + 127 gives 0xFF007F,
            // that is red 255, green 0, blue 127.
            int c = 0;
            for (int j = 0; j < 3; j++) {
              if ((cArray.get(j) instanceof PdfReal)) {
                c = (int)(c + 255.0D * ((PdfReal)cArray.get(j)).doubleValue() * Math.pow(256.0D, 2 - j));
              }
            }
            Color highlightColor = new Color(c);
            // The save and restore around the fill leave the interpreter state as it was.
            saveState();
            Color oldColor = this.graphics.getColor();
            this.graphics.setColor(highlightColor);
            if (!this.hideContent) {
              // The fill uses the Rect in PDF units under the page transform, with the coordinates
              // truncated to ints.
              this.graphics.fillRect((int)rect.x, (int)rect.y, (int)rect.width, (int)rect.height);
            }
            this.graphics.setColor(oldColor);
            restoreState();
          }
        }
      }
      else if (annotSubType.equals("StrikeOut2"))
      {
        PdfObject item = annot.get("QuadPoints");
        if ((item instanceof PdfArray))
        {
          PdfArray cArray = (PdfArray)item;
          float[] quadPoints = new float[8];
          for (int j = 0; j < 3; j++) {
            if ((cArray.get(j) instanceof PdfReal)) {
              quadPoints[j] = ((float)((PdfReal)cArray.get(j)).doubleValue());
            }
          }
        }
        item = annot.get("C");
        if ((item instanceof PdfArray))
        {
          PdfArray cArray = (PdfArray)item;
          int c = 0;
          for (int j = 0; j < 3; j++) {
            if ((cArray.get(j) instanceof PdfReal)) {
              c = (int)(c + 255.0D * ((PdfReal)cArray.get(j)).doubleValue() * Math.pow(256.0D, 2 - j));
            }
          }
          Color highlightColor = new Color(c);
          saveState();
          Color oldColor = this.graphics.getColor();
          this.graphics.setColor(highlightColor);
          if (!this.hideContent) {
            // The line runs along the Rect's lower edge in the annotation colour, which is derived
            // as for highlights.
            this.graphics.drawLine((int)rect.x, (int)rect.y, (int)(rect.x + rect.width), (int)rect.y);
          }
          this.graphics.setColor(oldColor);
          restoreState();
        }
      }
      else if (ANNOT_SUBTYPES.contains(annotSubType))
      {
        int textX = 0;
        PdfObject apObj = annot.lookup("AP");
        if (apObj == null)
        {
          // Without an appearance dictionary, a text field shows its value and a signature field
          // shows a drawn placeholder.
          if ("Tx".equals(fieldType))
          {
            drawFieldValue(annot, page, rect);
          }
          else if ("Sig".equals(fieldType))
          {
            try
            {
              // Builds an 80x80 white image with a light grey frame and two lines of red
              // bold-italic text.
              int sigSize = 80;
              BufferedImage bi = new BufferedImage(sigSize, sigSize, BufferedImage.TYPE_INT_RGB);
              Graphics g = bi.createGraphics();
              g.setColor(Color.white);
              g.fillRect(0, 0, sigSize, sigSize);
              g.setColor(Color.lightGray);
              g.drawRect(1, 1, sigSize - 2, sigSize - 2);
              g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, 12.0F));
              g.setColor(new Color(200, 0, 0));
              g.drawString("Digital", 2, sigSize / 2 - 10);
              g.drawString("Signature", 2, sigSize / 2 + 10);
              g.dispose();
              
              AffineTransform oldTransform = this.graphics.getTransform();
              // Translates to the Rect's lower-left corner, flips y back to image orientation and
              // moves by half the size, so the image is centred on that corner. On a rotated page
              // it is turned back by the page rotation about its own centre.
              AffineTransform at = AffineTransform.getTranslateInstance(rect.x, rect.y);
              at.scale(1.0D, -1.0D);
              at.translate(-sigSize / 2, -sigSize / 2);
              PdfPage currentPdfPage = getPage(this.currentPage);
              if ((currentPdfPage != null) && (currentPdfPage.getRotation() != 0)) {
                at.rotate(-Math.toRadians(currentPdfPage.getRotation()), sigSize / 2, sigSize / 2);
              }
              if (!this.hideContent) {
                this.graphics.drawImage(bi, at, null);
              }
              bi.flush();
              this.graphics.setTransform(oldTransform);
            }
            catch (Exception e)
            {
              Logger.logException(e);
            }
          }
        }
        else if ((apObj instanceof PdfDictionary))
        {
          // AS selects the appearance state; without it, On is tried.
          String appearanceState = "On";
          if (annot.get("AS") != null) {
            appearanceState = ((PdfName)annot.get("AS")).getName();
          }
          PdfDictionary apDict = (PdfDictionary)apObj;
          PdfDictionary apN = apDict.getAs("N", PdfDictionary.class);
          PdfDictionary apD = apDict.getAs("D", PdfDictionary.class);
          boolean drawDown = false;
          PdfObject formObj = null;
          // Order of choice: N for AS, then D for AS, then the only entry of N, then the only
          // entry of D; otherwise New over Old for WJAnnot, and for other subtypes On, Off, Nein
          // and Ja in that order. Any choice taken from D draws the down appearance.
          if ((apN != null) && (apN.contains(appearanceState)))
          {
            formObj = apN.get(appearanceState);
          }
          else if ((apD != null) && (apD.contains(appearanceState)))
          {
            formObj = apD.get(appearanceState);
            drawDown = true;
          }
          else if ((apN != null) && (apN.size() == 1) && (!AnnotationUtil.isBlank(appearanceState)))
          {
            formObj = apN.get(apN.getKeys().get(0));
          }
          else if ((apD != null) && (apD.size() == 1) && (!AnnotationUtil.isBlank(appearanceState)))
          {
            formObj = apD.get(apD.getKeys().get(0));
            drawDown = true;
          }
          else if (annotSubType.equals("WJAnnot"))
          {
            if (apN.get("Old") != null) {
              formObj = apN.get("Old");
            }
            if (apN.get("New") != null) {
              formObj = apN.get("New");
            }
          }
          else
          {
            if (apN.get("Off") != null) {
              formObj = apN.get("Off");
            }
            if (apN.get("On") != null) {
              formObj = apN.get("On");
            }
            if (formObj == null) {
              formObj = apN.get("Nein");
            }
            if (formObj == null) {
              formObj = apN.get("Ja");
            }
          }
          // When the chosen entry is a reference, its resolved dictionary takes the place of the N
          // or D dictionary, and that is what gets drawn below.
          if ((formObj instanceof PdfReference))
          {
            PdfIndirect obj = this.doc.resolve(formObj.getObjectNumber());
            if ((obj instanceof PdfDictionary)) {
              if (drawDown) {
                apD = (PdfDictionary)obj;
              } else {
                apN = (PdfDictionary)obj;
              }
            }
          }
          PdfDictionary form = drawDown ? apD : apN;
          // Only an appearance with stream data is drawn.
          if ((form != null) && (form.getStreamLength() > 0))
          {
            form.lookup("BBox");
            saveState();
            // The form is placed by translating to the Rect's lower-left corner. For signature
            // fields on pages rotated 90 or 270 degrees (sign ignored), the origin moves to the
            // lower-right or upper-left corner instead.
            float[] explicitMatrix = this.IDENTITY_MATRIX.clone();
            explicitMatrix[4] = rect.x;
            explicitMatrix[5] = rect.y;
            if ("Sig".equals(fieldType)) {
              switch (Math.abs(getRotation()) % 360)
              {
              case 90: 
                explicitMatrix = this.IDENTITY_MATRIX.clone();
                explicitMatrix[4] = (rect.x + rect.width);
                explicitMatrix[5] = rect.y;
                break;
              case 270: 
                explicitMatrix = this.IDENTITY_MATRIX.clone();
                explicitMatrix[4] = rect.x;
                explicitMatrix[5] = (rect.y + rect.height);
              }
            }
            concatMatrixArray(explicitMatrix);
            // Clips to the Rect size at the new origin through the same rectangle, clip flag and
            // endPath sequence that content uses; restoreState removes the clip again.
            this.path.appendRect(0.0F, 0.0F, rect.width, rect.height);
            clipNonZero();
            endPath();
            drawFormXObject(form);
            restoreState();
          }
          return;
        }
        if ((annotSubType.equals("Stamp")) || (annotSubType.equals("Link"))) {
          return;
        }
        // The remaining annotations show their Contents in italics, on one line, trimmed.
        PdfObject contents = annot.get("Contents");
        if ((contents instanceof PdfString))
        {
          String str = ((PdfString)contents).getText().trim();
          saveState();
          AffineTransform oldTransform = this.graphics.getTransform();
          Font oldFont = this.graphics.getFont();
          // The transform becomes a pure zoom scale, so y is flipped by hand with a 7 unit lift:
          // page height 842 and Rect y 100 put the baseline at 735 before zoom.
          AffineTransform zoomTransform = AffineTransform.getScaleInstance(getZoom(), getZoom());
          this.graphics.setTransform(zoomTransform);
          this.graphics.setFont(oldFont.deriveFont(Font.ITALIC));
          if (!this.hideContent) {
            this.graphics.drawString(str, rect.x + textX, page.getHeight() - rect.y - 7.0F);
          }
          this.graphics.setTransform(oldTransform);
          this.graphics.setFont(oldFont);
          restoreState();
        }
      }
      else
      {
        Logger.warn("Unknown subtype '" + annotSubType + "' of annotation.");
      }
    }
    else
    {
      throw new ParseException("Unknown object for annots rectangle: " + rectObj.getClass().getName(), 0);
    }
  }
  
  /**
   * Needs a DA entry. It draws V, or DV when V is absent, if the value is a string, with the
   * baseline 5 units above the Rect's lower edge under a plain zoom transform.
   */
  private final void drawFieldValue(PdfDictionary annot, PdfPage page, PdfRectangle rect)
    throws ParseException
  {
    PdfObject daObj = annot.lookup("DA");
    if (daObj != null)
    {
      PdfObject val = annot.lookup("V");
      if (val == null) {
        val = annot.lookup("DV");
      }
      if ((val instanceof PdfString))
      {
        PdfString str = (PdfString)val;
        saveState();
        AffineTransform oldTransform = this.graphics.getTransform();
        AffineTransform zoomTransform = AffineTransform.getScaleInstance(getZoom(), getZoom());
        this.graphics.setTransform(zoomTransform);
        if (!this.hideContent) {
          this.graphics.drawString(str.getText(), rect.x, page.getHeight() - rect.y - 5.0F);
        }
        this.graphics.setTransform(oldTransform);
        restoreState();
      }
    }
  }
  
  // operator codes are the ASCII bytes of the operator name, e.g. 21610 = "Tj"
  private final void executeOperators(List<ContentOperator> operators)
    throws ParseException
  {
    // Runs the operators in order against the state fields; it is re-entered for form XObjects and
    // type 3 glyph procedures. Operand counts are checked per operator, and a wrong count or
    // unknown opcode raises ParseException, which ends the stream.
    if (operators == null) {
      return;
    }
    // Operator skipping below needs ocOff false, which happens only when the catalog has
    // OCProperties and that dictionary has no OFF key.
    boolean ocOff = true;
    PdfDictionary ocDict = (PdfDictionary)this.doc.getCatalog().lookup("OCProperties");
    if (ocDict != null) {
      ocOff = ocDict.contains("OFF");
    }
    int size = operators.size();
    for (int i = 0; i < size; i++)
    {
      ContentOperator operator = operators.get(i);
      // While the innermost tag is /Span, ocStack is not empty and ocOff is false, every operator
      // is skipped except the one that ends marked content, which pops the tag.
      if (!this.markedStack.empty())
      {
        String top = this.markedStack.peek();
        if ((!ocOff) && (top.equals("/Span")) && (!this.ocStack.isEmpty()))
        {
          if (operator.opcode == 4541763) {
            endMarkedContent();
          }
          continue;
        }
      }
      List<byte[]> operands = operator.operands;
      int numOperands = operands.size();
      switch (operator.opcode)
      {
      // The operands are word spacing, character spacing and a string; both spacings are set
      // before moving to the next line and showing the string.
      case 34: 
        if (numOperands != 3) {
          throw new ParseException("Found " + numOperands + " params for DQuote " + operands, 0);
        }
        float wordSpace = parseNumber(operands.get(0));
        float charSpace = parseNumber(operands.get(1));
        setWordSpacing(wordSpace);
        setCharSpacing(charSpace);
        moveToNextLine();
        List<byte[]> strOp = new ArrayList();
        strOp.add(operands.get(2));
        showText(strOp);
        break;
      case 39: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for quote " + operands, 0);
        }
        moveToNextLine();
        showText(operands);
        break;
      case 66: 
        fillPath(false, false);
        break;
      case 70: 
      case 102: 
        fillPathWithRule(false);
        break;
      case 71: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for G " + operands, 0);
        }
        setGrayColor(parseNumber(operands.get(0)), true);
        break;
      case 74: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for J " + operands, 0);
        }
        setLineCap(PdfNumber.parseInt(operands.get(0)));
        break;
      case 75: 
        // Up to four components are accepted; setStrokeCmyk fills any missing ones with 1.
        if (numOperands > 4) {
          throw new ParseException("Found " + numOperands + " params for K " + operands, 0);
        }
        setStrokeCmyk(operands);
        break;
      case 108: 
        if (numOperands != 2) {
          throw new ParseException("Found " + numOperands + " params for l " + operands, 0);
        }
        lineTo(parseNumber(operands.get(0)), parseNumber(operands.get(1)));
        break;
      case 110: 
        endPath();
        break;
      case 109: 
        if (numOperands != 2) {
          throw new ParseException("Found " + numOperands + " params for m " + operands, 0);
        }
        moveTo(parseNumber(operands.get(0)), parseNumber(operands.get(1)));
        break;
      case 4541763: 
        endMarkedContent();
        break;
      case 77: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for M " + operands, 0);
        }
        setMiterLimit(parseNumber(operands.get(0)));
        break;
      case 81: 
        restoreState();
        break;
      case 83: 
        strokePath();
        break;
      case 87: 
        clipNonZero();
        break;
      case 98: 
        fillPath(false, true);
        break;
      case 99: 
        if (numOperands != 6) {
          throw new ParseException("Found " + numOperands + " params for c " + operands, 0);
        }
        curveTo(parseNumber(operands.get(0)), parseNumber(operands.get(1)), parseNumber(operands.get(2)), parseNumber(operands.get(3)), parseNumber(operands.get(4)), parseNumber(operands.get(5)));
        break;
      case 100: 
        // This operator's operands are read and discarded.
        ignoreOperands(operands);
        break;
      case 103: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for g " + operands, 0);
        }
        setGrayColor(parseNumber(operands.get(0)), false);
        break;
      case 104: 
        closePath();
        break;
      case 105: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for i " + operands, 0);
        }
        ignoreFloat(parseNumber(operands.get(0)));
        break;
      case 106: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for j " + operands, 0);
        }
        setLineJoin(PdfNumber.parseInt(operands.get(0)));
        break;
      case 107: 
        if (numOperands > 4) {
          throw new ParseException("Found " + numOperands + " params for k " + operands, 0);
        }
        setFillCmyk(operands);
        break;
      case 113: 
        saveState();
        break;
      case 115: 
        closeAndStroke();
        break;
      case 118: 
        if (numOperands != 4) {
          throw new ParseException("Found " + numOperands + " params for v " + operands, 0);
        }
        curveToV(parseNumber(operands.get(0)), parseNumber(operands.get(1)), parseNumber(operands.get(2)), parseNumber(operands.get(3)));
        break;
      case 121: 
        if (numOperands != 4) {
          throw new ParseException("Found " + numOperands + " params for y " + operands, 0);
        }
        curveToY(parseNumber(operands.get(0)), parseNumber(operands.get(1)), parseNumber(operands.get(2)), parseNumber(operands.get(3)));
        break;
      case 119: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for w " + operands, 0);
        }
        setLineWidth(parseNumber(operands.get(0)));
        break;
      case 22314: 
        clipEvenOdd();
        break;
      case 25453: 
        if (numOperands != 6) {
          throw new ParseException("Found " + numOperands + " params for cm " + operands, 0);
        }
        concatMatrix(operands);
        break;
      case 25459: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for cs " + operands, 0);
        }
        // The operand is a name such as /DeviceRGB; substring(1) drops the slash before the
        // resource lookup.
        setColorSpace(bytesToString(operands.get(0)).substring(1), false);
        break;
      case 17235: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for CS " + operands, 0);
        }
        setColorSpace(bytesToString(operands.get(0)).substring(1), true);
        break;
      case 17519: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for Do " + operands, 0);
        }
        paintXObject(operands);
        break;
      case 21063: 
        if (numOperands != 3) {
          throw new ParseException("Found " + numOperands + " params for RG " + operands, 0);
        }
        setStrokeRgb(parseNumber(operands.get(0)), parseNumber(operands.get(1)), parseNumber(operands.get(2)));
        break;
      case 29287: 
        if (numOperands != 3) {
          throw new ParseException("Found " + numOperands + " params for rg " + operands, 0);
        }
        float colR = parseNumber(operands.get(0));
        float colG = parseNumber(operands.get(1));
        float colB = parseNumber(operands.get(2));
        // A negative component has 1 added, so -0.25 becomes 0.75; other values go to Color
        // unchanged, and Color throws for values above 1.
        setFillRgb(colR < 0.0F ? 1.0F + colR : colR, colG < 0.0F ? 1.0F + colG : colG, colB < 0.0F ? 1.0F + colB : colB);
        break;
      case 29544: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for sh " + operands, 0);
        }
        // Shading failures are logged so the rest of the page still renders.
        String shading = bytesToString(operands.get(0));
        try
        {
          fillWithShading(shading);
        } catch (Exception e) {
          Logger.logException(e);
        }
        break;
      case 21613: 
        if (numOperands != 6) {
          throw new ParseException("Found " + numOperands + " params for Tm " + operands, 0);
        }
        setTextMatrix(operands);
        break;
      case 21604: 
        if (numOperands != 2) {
          throw new ParseException("Found " + numOperands + " params for Td " + operands, 0);
        }
        moveText(parseNumber(operands.get(0)), parseNumber(operands.get(1)));
        break;
      case 21606: 
        if (numOperands != 2) {
          throw new ParseException("Found " + numOperands + " params for Tf " + operands, 0);
        }
        setFont(operands);
        break;
      case 21618: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for Tr " + operands, 0);
        }
        setRenderingMode(operands);
        break;
      case 21626: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for Tz " + operands, 0);
        }
        setHorizontalScaling(parseNumber(operands.get(0)));
        break;
      case 21610: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for Tj " + operands, 0);
        }
        showText(operands);
        break;
      case 16938: 
        fillPath(true, false);
        break;
      case 25130: 
        fillPath(true, true);
        break;
      case 26154: 
        fillPathWithRule(true);
        break;
      case 29285: 
        if (numOperands != 4) {
          throw new ParseException("Found " + numOperands + " params for re " + operands, 0);
        }
        appendRect(operands);
        break;
      case 16980: 
        resetTextMatrix();
        break;
      case 21619: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for Ts " + operands, 0);
        }
        setTextRise(parseNumber(operands.get(0)));
        break;
      case 16969: 
      case 16984: 
      case 17488: 
      case 17737: 
      case 17752: 
      case 19792: 
      case 29289: 
        // These operators are accepted and have no effect.
        break;
      case 17748: 
        doNothing();
        break;
      case 18756: 
        // The inline image arrives as one operand that holds both the dictionary words and the
        // data bytes.
        parseInlineImage(operands.get(0));
        break;
      case 21546: 
        moveToNextLine();
        break;
      case 21580: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for Ts " + operands, 0);
        }
        setLeading(parseNumber(operands.get(0)));
        break;
      case 21603: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for Tc " + operands, 0);
        }
        setCharSpacing(parseNumber(operands.get(0)));
        break;
      case 21623: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for Tw " + operands, 0);
        }
        setWordSpacing(parseNumber(operands.get(0)));
        break;
      case 21572: 
        if (numOperands != 2) {
          throw new ParseException("Found " + numOperands + " params for TD " + operands, 0);
        }
        moveTextSetLeading(parseNumber(operands.get(0)), parseNumber(operands.get(1)));
        break;
      case 21578: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for TJ " + operands, 0);
        }
        showTextString(operands, true);
        break;
      case 4342851: 
      case 4345155: 
        beginMarkedContent(operands);
        break;
      case 5456718: 
      case 21315: 
        // Up to five operands: colour components, optionally followed by a pattern name.
        if (numOperands > 5) {
          throw new ParseException("Found " + numOperands + " params for SC/SCN " + operands, 0);
        }
        setColorN(operands, true);
        break;
      case 7562094: 
      case 29539: 
        if (numOperands > 5) {
          throw new ParseException("Found " + numOperands + " params for sc/scn " + operands, 0);
        }
        setColorN(operands, false);
        break;
      case 26483: 
        if (numOperands != 1) {
          throw new ParseException("Found " + numOperands + " params for gs " + operands, 0);
        }
        String gsName = bytesToString(operands.get(0));
        try
        {
          // Errors while applying an ExtGState are logged and do not end the page.
          setGraphicsState(gsName);
        } catch (Exception e) {
          Logger.logException(e);
        }
        break;
      case 25648: 
        if (numOperands != 2) {
          throw new ParseException("Found " + numOperands + " params for d1 " + operands, 0);
        }
        // The glyph width operators, with two or six operands, are parsed and then ignored.
        ignoreGlyphWidth(parseNumber(operands.get(0)), parseNumber(operands.get(1)));
        break;
      case 25649: 
        if (numOperands != 6) {
          throw new ParseException("Found " + numOperands + " params for d1 " + operands, 0);
        }
        float wx = parseNumber(operands.get(0));
        float wy = parseNumber(operands.get(1));
        float llx = parseNumber(operands.get(2));
        float lly = parseNumber(operands.get(3));
        float urx = parseNumber(operands.get(4));
        float ury = parseNumber(operands.get(5));
        ignoreGlyphWidthAndBox(wy, lly, ury, wx, llx, urx);
        break;
      default: 
        // Any other opcode aborts the stream with ParseException.
        throw new ParseException("unknown operand: " + operator.getName() + " : " + operands, -1);
      }
    }
  }
  
  /**
   * Pushes clones of the graphics, text and path state, plus separate clones of the matrix and
   * clip, so later changes to the live objects leave the snapshot intact.
   */
  private final void saveState()
  {
    HashMap<String, Object> hm = new HashMap();
    hm.put("gs", this.graphicsState.clone());
    hm.put("gsmatrix", this.graphicsState.getMatrix().clone());
    hm.put("ts", this.textState.clone());
    hm.put("path", this.path.clone());
    Area clip = this.graphicsState.getClip();
    if (clip != null) {
      hm.put("clip", clip.clone());
    } else {
      hm.put("clip", null);
    }
    this.stateStack.push(hm);
  }
  
  private final void restoreState()
  {
    // A restore with nothing saved is logged and ignored, leaving the current state unchanged.
    if (this.stateStack.size() - 1 < 0)
    {
      Logger.warn("Graphic state stack is empty.");
      return;
    }
    HashMap<String, Object> hm = this.stateStack.pop();
    this.textState = ((TextState)hm.get("ts"));
    this.path = ((PathState)hm.get("path"));
    this.graphicsState = ((GraphicsState)hm.get("gs"));
    Matrix m = (Matrix)hm.get("gsmatrix");
    if (m != null) {
      this.graphicsState.setMatrix(m);
    }
    // The saved clip, possibly null, replaces the current one and is reapplied over clipShape, so
    // the Graphics2D also drops any clip added since the save.
    this.graphicsState.setClip((Area)hm.get("clip"));
    if (!this.hideContent) {
      this.graphicsState.applyClip(this.graphicsState.getClip(), this.clipShape, this.graphics);
    }
  }
  
  /**
   * Fills with a named shading, with or without its leading slash; an unknown name does nothing.
   * The target is the last clip path from endPath if there is one, otherwise the current path,
   * closed and mapped through the CTM. A shape whose integer bounds are at most 1 wide is replaced
   * by its bounding rectangle.
   */
  private final void fillWithShading(String shadingName)
  {
    if (shadingName.startsWith("/")) {
      shadingName = shadingName.substring(1);
    }
    ShadingPattern sp = this.shadings.get(shadingName);
    if (sp == null) {
      return;
    }
    Shape currentClip;
    if (this.lastPath != null)
    {
      currentClip = this.lastPath;
    }
    else
    {
      this.path.closePath();
      currentClip = this.path.createShape(this.graphicsState.getMatrix().values, false, true);
    }
    if (currentClip == null) {
      return;
    }
    if (currentClip.getBounds().getWidth() <= 1.0D) {
      currentClip = currentClip.getBounds2D();
    }
    Paint oldPaint = this.graphics.getPaint();
    // The paint is built for the current CTM, and the previous paint is restored afterwards.
    this.graphics.setPaint(sp.getPaint(this.graphicsState.getMatrix()));
    if (!this.hideContent) {
      this.graphics.fill(currentClip);
    }
    this.graphics.setPaint(oldPaint);
  }
  
  private final void closePath()
  {
    this.path.closePath();
  }
  
  private final void closeAndStroke()
  {
    closePath();
    strokePath();
  }
  
  /**
   * Maps the path through the CTM, strokes it in mode 1, reports it to the collector, then clears
   * the path whether or not anything was drawn. As in fillWithShading, a shape at most 1 wide in
   * integer bounds becomes its bounding rectangle.
   */
  private final void strokePath()
  {
    Shape shape = this.path.createShape(this.graphicsState.getMatrix().values, this.path.isClipping(), false);
    if (shape != null)
    {
      if (shape.getBounds().getWidth() <= 1.0D) {
        shape = shape.getBounds2D();
      }
      try
      {
        if (!this.hideContent) {
          paintPath(shape, 1);
        }
        if (this.contentListener != null) {
          this.contentListener.addShape(this.graphics, shape);
        }
      }
      catch (ParseException e)
      {
        Logger.logException(e);
      }
    }
    this.path.clear();
  }
  
  /**
   * Missing trailing components stay 1: operands 0.2 0.3 give [0.2, 0.3, 1, 1]. Space type 2 is
   * set with the components; setStrokeCmyk mirrors this for stroking.
   */
  private final void setFillCmyk(List<byte[]> operands)
  {
    float[] cs = { 1.0F, 1.0F, 1.0F, 1.0F };
    for (int i = operands.size() - 1; i >= 0; i--) {
      cs[i] = parseNumber(operands.get(i));
    }
    this.graphicsState.setFillColorSpaceType(2);
    this.graphicsState.setFillComponents(cs);
  }
  
  private final void setStrokeCmyk(List<byte[]> operands)
  {
    float[] cs = { 1.0F, 1.0F, 1.0F, 1.0F };
    for (int i = operands.size() - 1; i >= 0; i--) {
      cs[i] = parseNumber(operands.get(i));
    }
    this.graphicsState.setStrokeColorSpaceType(2);
    this.graphicsState.setStrokeComponents(cs);
  }
  
  /**
   * A lone name operand, or a name after numbers, names a pattern; the remaining numbers become
   * the components. Example: 0.5 0.2 /P1 gives pattern P1 and components [0.5, 0.2]. Components
   * are not set at all when hideContent is true, and parse errors are logged.
   */
  private final void setColorN(List<byte[]> operands, boolean stroke)
  {
    if (operands.size() == 1)
    {
      byte[] b = operands.get(0);
      if ((b.length > 0) && (b[0] == 47))
      {
        setNamedColorSpace(b, stroke);
        return;
      }
    }
    byte[] last = operands.get(operands.size() - 1);
    if ((last.length > 0) && (last[0] == 47))
    {
      setNamedColorSpace(last, stroke);
      // The list is copied so the caller's operand list keeps its trailing name.
      operands = new ArrayList(operands);
      operands.remove(operands.size() - 1);
    }
    float[] coord = new float[operands.size()];
    try
    {
      if (!this.hideContent)
      {
        for (int i = 0; i < operands.size(); i++) {
          coord[i] = parseNumber(operands.get(i));
        }
        if (stroke) {
          this.graphicsState.setStrokeComponents(coord);
        } else {
          this.graphicsState.setFillComponents(coord);
        }
      }
    }
    catch (Exception ex)
    {
      Logger.logException(ex);
      Logger.warn("wrong value for parsing float in SCN: " + operands);
    }
  }
  
  /**
   * The bytes after the leading slash form the pattern name, which is applied only when the
   * current space on that side is type 11; otherwise it logs and returns false.
   */
  private final boolean setNamedColorSpace(byte[] operand, boolean stroke)
  {
    String csName = new String(operand, 1, operand.length - 1, StandardCharsets.UTF_8);
    ColorSpaceInfo csi;
    if (stroke) {
      csi = this.graphicsState.getStrokeColorSpace();
    } else {
      csi = this.graphicsState.getFillColorSpace();
    }
    if (csi.getType() == 11)
    {
      if (stroke) {
        this.graphicsState.setStrokePattern(csName);
      } else {
        this.graphicsState.setFillPattern(csName);
      }
      return true;
    }
    Logger.warn("unsupported colorspace Shading: " + csName);
    return false;
  }
  
  private final void lineTo(float x, float y)
  {
    this.path.lineTo(x, y);
  }
  
  private final void moveTo(float x, float y)
  {
    this.path.moveTo(x, y);
  }
  
  /**
   * Copies x, y, width and height into rectBuffer and appends them as a rectangle.
   */
  private final void appendRect(List<byte[]> operands)
  {
    for (int i = 0; i < 4; i++) {
      this.rectBuffer[i] = parseNumber(operands.get(i));
    }
    this.path.appendRect(this.rectBuffer[0], this.rectBuffer[1], this.rectBuffer[2], this.rectBuffer[3]);
  }
  
  /**
   * Ends the current path. If a clip operator is pending, the path is closed, mapped through the
   * CTM, added to the clip, applied to the Graphics2D over clipShape and kept in lastPath.
   * Example: a rectangle, the non-zero clip operator and then this operator install that rectangle
   * as the clip.
   */
  private final void endPath()
  {
    if (this.path.isClipping())
    {
      this.path.closePath();
      this.path.setClipping(false);
      Shape s = this.path.createShape(this.graphicsState.getMatrix().values, false, false);
      this.graphicsState.addClip(new Area(s));
      PdfPage page = getPage(this.currentPage);
      
      // setPageHeight gets the current page's display height plus its bottom offset before the
      // clip is applied.
      this.graphicsState.setPageHeight((int)(page.getDisplayHeight() + page.getBottomOffset()));
      this.graphics.setStroke(this.graphicsState.getStroke());
      
      this.graphicsState.applyClip(this.graphicsState.getClip(), this.clipShape, this.graphics);
      this.lastPath = s;
    }
    this.path.clear();
  }
  
  /**
   * The limit is truncated to an int, so 1.5 becomes 1.
   */
  private final void setMiterLimit(float limit)
  {
    this.graphicsState.setMiterLimit((int)limit);
  }
  
  /**
   * The page-suffixed name is tried first, so a page XObject wins over a document XObject with the
   * same name; inside a form the table holds only plain names.
   */
  private final void paintXObject(List<byte[]> operands)
    throws ParseException
  {
    int pageNumber = getCurrentPage();
    String xObjectName = bytesToString(operands.get(0)).substring(1);
    PdfDictionary xObject = this.xObjects.get(xObjectName + "@page" + pageNumber);
    if (xObject == null) {
      xObject = this.xObjects.get(xObjectName);
    }
    drawXObject(xObjectName, xObject);
  }
  
  /**
   * Draws an image or form XObject. An image is decoded once per object and name, redrawn into a
   * screen-compatible image outside print mode, cached within the size limit and drawn at the CTM;
   * failures are remembered so they are not retried. A form runs through drawFormXObject unless
   * content is hidden.
   */
  private final void drawXObject(String xObjectName, PdfObject object)
    throws ParseException
  {
    if (object == null) {
      return;
    }
    if ((object instanceof PdfReference)) {
      object = this.doc.resolve(object.getObjectNumber());
    }
    if ((object instanceof PdfDictionary))
    {
      PdfDictionary dict = (PdfDictionary)object;
      PdfName subType = (PdfName)dict.get("Subtype");
      if (subType == null)
      {
        Logger.warn("Subtype is null. Cannot render xobject for Do command.");
        return;
      }
      if (subType.getName().equals("Image"))
      {
        int width = ((PdfNumber)dict.lookup("Width")).intValue();
        int height = ((PdfNumber)dict.lookup("Height")).intValue();
        if (dict.hasStream()) {
          try
          {
            if (this.hideContent) {
              return;
            }
            // Example key: object 12 named Im1 gives obj_12_Im1.
            String objKey = "obj_" + dict.getObjectNumber() + "_" + xObjectName;
            if (this.failedImages.contains(objKey)) {
              return;
            }
            BufferedImage image = this.imageCache.get(objKey);
            long start = System.currentTimeMillis();
            boolean fromCache = image != null;
            String cacheFlag = objKey + "_ConvolveOp";
            // The bilevel flag is kept apart from the image because the cached copy may have been
            // redrawn into a screen format with more bits per pixel.
            Boolean wasBilevel = (Boolean)this.imageCacheFlags.get(cacheFlag);
            if (image == null)
            {
              Logger.debug("Creating image for Do command /" + xObjectName + " with dimension " + width + "x" + height + " and filter " + dict.get("Filter") + ".");
              
              byte[] buffer = dict.getRawData();
              if (buffer != null)
              {
                long decodeStart = System.currentTimeMillis();
                image = decodeImage(dict, width, height, buffer, false, null);
                if (image != null)
                {
                  Logger.debug("Created image (" + image.getWidth() + "x" + image.getHeight() + ") in " + (System.currentTimeMillis() - decodeStart) + "ms");
                  
                  // A one-bit image counts as bilevel, so drawImage smooths it when zoomed out.
                  wasBilevel = Boolean.valueOf(image.getColorModel().getPixelSize() == 1);
                  this.imageCacheFlags.put(cacheFlag, wasBilevel);
                  if (!this.graphicsState.isPrintMode())
                  {
                    GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
                    // An image whose colour model differs from the default screen's is redrawn
                    // into a translucent compatible image; that copy is the one cached and drawn.
                    if (!image.getColorModel().equals(gc.getColorModel()))
                    {
                      BufferedImage screen = gc.createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);
                      
                      Graphics g = screen.getGraphics();
                      g.drawImage(image, 0, 0, null);
                      g.dispose();
                      image = screen;
                    }
                    if (!this.cacheFull) {
                      try
                      {
                        // Size counts DataBuffer elements. Example: a 1000x1000 TYPE_INT image
                        // adds 1,000,000. The image that pushes the total past 60,000,000 is still
                        // stored, and cacheFull then blocks further inserts.
                        this.cacheSize += image.getRaster().getDataBuffer().getSize();
                        this.cacheFull = (this.cacheSize > this.maxCacheSize);
                        this.imageCache.put(objKey, image);
                        Logger.debug("Image stored in cache under '" + objKey + "', current cache size is " + this.cacheSize + "bytes.");
                      }
                      catch (Exception e)
                      {
                        // Any failure while caching only stops further caching.
                        this.cacheFull = true;
                      }
                    }
                  }
                }
              }
            }
            if (image == null)
            {
              Logger.warn("Could not create image for pdf renderer: Do=" + xObjectName + " Dict=" + dict);
              this.failedImages.add(objKey);
              return;
            }
            if (!fromCache)
            {
              long duration = System.currentTimeMillis() - start;
              Logger.debug("Requested image '" + objKey + "' rendered new in " + duration + "ms.");
            }
            Matrix matrix = this.graphicsState.getMatrix();
            // The CTM's translation is recorded as the image position in the graphics state.
            this.graphicsState.setImageX(matrix.values[2][0]);
            this.graphicsState.setImageY(matrix.values[2][1]);
            drawImage(image, dict, BooleanUtil.isTrue(wasBilevel));
            image.flush();
            
            return;
          }
          catch (ImagingOpException e)
          {
            Logger.logFailure(e, "error during image rendering Do=" + xObjectName);
            return;
          }
          catch (Exception e)
          {
            Logger.logFailure(e, "error during image rendering Do=" + xObjectName);
            return;
          }
        }
      }
      else
      {
        if (subType.getName().equals("Form"))
        {
          if (!this.hideContent) {
            drawFormXObject(dict);
          }
        }
        else {
          Logger.warn("Cannot render xobject for Do command because subtype '" + subType + " is unknown.");
        }
        return;
      }
    }
  }
  
  private final void concatMatrix(List<byte[]> operands)
  {
    for (int i = 0; i < 6; i++) {
      this.matrixBuffer[i] = parseNumber(operands.get(i));
    }
    concatMatrixArray(this.matrixBuffer);
  }
  
  /**
   * Premultiplies the operand matrix into the CTM in row-vector form, new = M x CTM. Example: 2 0
   * 0 2 10 20 on identity gives scale 2 with the origin at (10,20). The text position is marked
   * stale so the next text show combines the text and graphics matrices again.
   */
  private final void concatMatrixArray(float[] floats)
  {
    double[][] matrix = { { floats[0], floats[1], 0.0D }, { floats[2], floats[3], 0.0D }, { floats[4], floats[5], 1.0D } };
    Matrix oldMatrix = this.graphicsState.getMatrix();
    Matrix newMatrix = new Matrix(Matrix.multiply(matrix, oldMatrix.values));
    this.graphicsState.setMatrix(newMatrix);
    this.textState.setPositioned(false);
  }
  
  /**
   * Starts a text object: the text and line matrices become identity and the current clip is
   * applied again.
   */
  private final void resetTextMatrix()
  {
    this.textState.setTextMatrix(Matrix.identity(3));
    this.textState.updateLineMatrix();
    this.textState.setPositioned(false);
    this.graphicsState.applyClip(this.graphicsState.getClip(), this.clipShape, this.graphics);
  }
  
  private final void doNothing() {}
  
  /**
   * The first operand is the tag including its slash; for /OC, the tag and the following operands
   * go onto ocStack as well.
   */
  private final void beginMarkedContent(List<byte[]> operands)
  {
    if (operands.size() > 0)
    {
      String mc = new String(operands.get(0), StandardCharsets.UTF_8);
      this.markedStack.push(mc);
      if (mc.equals("/OC"))
      {
        this.ocStack.push(mc);
        for (int i = 1; i < operands.size(); i++) {
          this.ocStack.push(new String(operands.get(i), StandardCharsets.UTF_8));
        }
      }
    }
  }
  
  /**
   * Popping when no tag is open is silently ignored.
   */
  private final void endMarkedContent()
  {
    try
    {
      this.markedStack.pop();
    }
    catch (Exception e) {}
  }
  
  /**
   * Selects the fill or stroke colour space by resource name and caches the ColorSpaceInfo per
   * name. Names missing from the resources go to ColorSpaceInfo.forName. Arrays have their
   * elements resolved and go to createColorSpace. A plain name always yields type 1 and logs an
   * error unless it is DeviceRGB. Any other type raises ParseException.
   */
  private final void setColorSpace(String colorSpaceName, boolean stroke)
    throws ParseException
  {
    if (this.colorSpaceCache.containsKey(colorSpaceName))
    {
      ColorSpaceInfo cs = this.colorSpaceCache.get(colorSpaceName);
      if (stroke) {
        this.graphicsState.setStrokeColorSpace(cs);
      } else {
        this.graphicsState.setFillColorSpace(cs);
      }
      return;
    }
    PdfObject colorSpace = this.colorSpaces.get(colorSpaceName);
    if (colorSpace == null)
    {
      ColorSpaceInfo cs = ColorSpaceInfo.forName(colorSpaceName);
      this.colorSpaceCache.put(colorSpaceName, cs);
      if (stroke) {
        this.graphicsState.setStrokeColorSpace(cs);
      } else {
        this.graphicsState.setFillColorSpace(cs);
      }
    }
    else
    {
      if ((colorSpace instanceof PdfReference))
      {
        PdfReference ref = (PdfReference)colorSpace;
        colorSpace = this.doc.resolve(ref.getObjectNumber());
        this.colorSpaces.put(colorSpaceName, colorSpace);
      }
      if ((colorSpace instanceof PdfArray))
      {
        PdfArray csArray = (PdfArray)colorSpace;
        List<PdfObject> csList = new ArrayList();
        resolveColorArray(csArray, csList);
        ColorSpaceInfo cs = this.graphicsState.createColorSpace(-1, csList);
        this.colorSpaceCache.put(colorSpaceName, cs);
        if (stroke) {
          this.graphicsState.setStrokeColorSpace(cs);
        } else {
          this.graphicsState.setFillColorSpace(cs);
        }
      }
      else if ((colorSpace instanceof PdfName))
      {
        PdfName csn = (PdfName)colorSpace;
        ColorSpaceInfo csi = this.graphicsState.createColorSpace(1, null);
        this.colorSpaceCache.put(colorSpaceName, csi);
        if (!csn.nameEquals("DeviceRGB")) {
          Logger.error("Unknown pdf colorspace '" + csn + "'. Using default 'DeviceRGB'");
        }
        if (stroke) {
          this.graphicsState.setStrokeColorSpace(csi);
        } else {
          this.graphicsState.setFillColorSpace(csi);
        }
      }
      else
      {
        throw new ParseException("type of Colorspace isn't supported yet: " + colorSpace.getClass().getName(), -1);
      }
    }
  }
  
  /**
   * Copies each array element, resolving references one level; dictionaries, arrays and all other
   * objects are kept as they come.
   */
  private final void resolveColorArray(PdfArray csArray, List<PdfObject> colorSpaces)
    throws ParseException
  {
    for (int i = 0; i < csArray.size(); i++)
    {
      PdfObject o = csArray.get(i);
      if ((o instanceof PdfReference)) {
        o = this.doc.resolve(o.getObjectNumber());
      }
      if ((o instanceof PdfDictionary)) {
        colorSpaces.add(o);
      } else if ((o instanceof PdfArray)) {
        colorSpaces.add((PdfArray)o);
      } else {
        colorSpaces.add(o);
      }
    }
  }
  
  private final void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
  {
    this.path.curveTo(x1, y1, x2, y2, x3, y3);
  }
  
  private final void curveToY(float x1, float y1, float x3, float y3)
  {
    this.path.curveToY(x1, y1, x3, y3);
  }
  
  private final void curveToV(float x2, float y2, float x3, float y3)
  {
    this.path.curveToV(x2, y2, x3, y3);
  }
  
  /**
   * Sets a gray colour and space type 3 on the chosen side; a gray value outside 0..1 makes Color
   * throw.
   */
  private final void setGrayColor(float gray, boolean stroke)
  {
    if (stroke)
    {
      this.graphicsState.setStrokeColorSpaceType(3);
      this.graphicsState.setStrokeColor(new Color(gray, gray, gray));
    }
    else
    {
      this.graphicsState.setFillColorSpaceType(3);
      this.graphicsState.setFillColor(new Color(gray, gray, gray));
    }
  }
  
  /**
   * Looks the name up only in the current page's ExtGState resources; unknown names do nothing,
   * and errors while applying are logged.
   */
  private final void setGraphicsState(String gsName)
    throws ParseException
  {
    PdfObject states = getPage(this.currentPage).getResources().lookup("ExtGState");
    if ((states != null) && ((states instanceof PdfDictionary)))
    {
      if (gsName.startsWith("/")) {
        gsName = gsName.substring(1);
      }
      PdfObject st = ((PdfDictionary)states).lookup(gsName);
      if ((st instanceof PdfDictionary)) {
        try
        {
          this.graphicsState.applyExtGState((PdfDictionary)st);
        }
        catch (Exception e)
        {
          Logger.logException(e);
        }
      }
    }
  }
  
  /**
   * These methods take operands only to discard them.
   */
  private final void ignoreOperands(List<byte[]> op) {}
  
  private final void ignoreGlyphWidth(float wx, float wy) {}
  
  private final void ignoreGlyphWidthAndBox(float wy, float lly, float ury, float wx, float llx, float urx) {}
  
  /**
   * Fills and then strokes the current path (paintPath mode 2) with the chosen winding rule,
   * closing it first when asked, then clears the path.
   */
  private final void fillPath(boolean evenOdd, boolean closeBefore)
  {
    this.path.setWindingRule(evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
    if (closeBefore) {
      this.path.closePath();
    }
    Shape shape = this.path.createShape(this.graphicsState.getMatrix().values, this.path.isClipping(), false);
    if (shape != null) {
      try
      {
        if (!this.hideContent) {
          paintPath(shape, 2);
        }
        if (this.contentListener != null) {
          this.contentListener.addShape(this.graphics, shape);
        }
      }
      catch (ParseException e)
      {
        Logger.logException(e);
      }
    }
    this.path.clear();
  }
  
  private final void setLineWidth(float width)
  {
    this.graphicsState.setLineWidth(width);
  }
  
  /**
   * Only marks the path for clipping; the clip is installed when endPath runs.
   */
  private final void clipNonZero()
  {
    this.path.setWindingRule(Path2D.WIND_NON_ZERO);
    this.path.setClipping(true);
  }
  
  private final void clipEvenOdd()
  {
    this.path.setWindingRule(Path2D.WIND_EVEN_ODD);
    this.path.setClipping(true);
  }
  
  private final void ignoreFloat(float value) {}
  
  /**
   * Decodes an inline image from one operand. It splits the dictionary part into words until ID,
   * takes the remaining bytes as data, maps the known keys, runs the filters, builds a palette for
   * black-is-one data and draws the result. A bad single value is ignored and its default is kept.
   */
  private final void parseInlineImage(byte[] inlineImg)
  {
    if (inlineImg == null) {
      return;
    }
    ArrayList<String> wordList = new ArrayList();
    byte[] imageData = null;
    for (int i = 0; i < inlineImg.length; i++) {
      if (!CharUtil.isWhitespace(inlineImg[i])) {
        // A name runs until a non-regular byte or a '<', '[' or '/'; the index is stepped back so
        // the for loop's increment lands on the terminator.
        if (inlineImg[i] == 47)
        {
          StringBuilder word = new StringBuilder();
          word.append((char)inlineImg[i]);
          i++;
          while ((CharUtil.isRegular(inlineImg[i])) && (inlineImg[i] != 60) && (inlineImg[i] != 91) && (inlineImg[i] != 47)) {
            word.append((char)inlineImg[(i++)]);
          }
          i--;
          String str = word.toString();
          wordList.add(str);
          if (str.equals("ID"))
          {
            wordList.add(new String(inlineImg, i + 1, inlineImg.length, StandardCharsets.UTF_8));
            break;
          }
        }
        else if (inlineImg[i] == 91)
        {
          StringBuilder str = new StringBuilder();
          str.append((char)inlineImg[i]);
          i++;
          while (inlineImg[i] != 93) {
            str.append((char)inlineImg[(i++)]);
          }
          str.append((char)inlineImg[i]);
          wordList.add(str.toString());
        }
        else if (inlineImg[i] != 32)
        {
          StringBuilder word = new StringBuilder();
          word.append((char)inlineImg[i]);
          i++;
          while ((CharUtil.isRegular(inlineImg[i])) && (inlineImg[i] != 62) && (inlineImg[i] != 91) && (inlineImg[i] != 47)) {
            word.append((char)inlineImg[(i++)]);
          }
          i--;
          String str = word.toString();
          wordList.add(str);
          if (str.equals("ID"))
          {
            while (inlineImg[(i + 1)] == 32) {
              i++;
            }
            imageData = new byte[inlineImg.length - i - 1];
            System.arraycopy(inlineImg, i + 1, imageData, 0, imageData.length);
            break;
          }
        }
      }
    }
    PdfDictionary dict = new PdfDictionary(this.doc);
    String filter = null;
    int imWidth = 0;int imHeight = 0;int bpc = 1;int predictor = 0;int colorComp = 0;int columns = 0;int ccittK = 0;int[] decode = null;
    boolean imageMask = false;boolean blackIs1 = false;
    byte[] palette = null;
    for (int j = 0; j < wordList.size(); j++)
    {
      String word = (String)wordList.get(j);
      // Each key takes the next word as its value. /W and /H give the size and /BPC the depth, and
      // a depth of 1 marks the data black-is-one until the filters decide otherwise.
      if (word.equals("/IM"))
      {
        try
        {
          imageMask = Boolean.valueOf((String)wordList.get(++j)).booleanValue();
        }
        catch (Exception e) {}
      }
      else if (word.equals("/W")) {
        try
        {
          imWidth = Integer.parseInt((String)wordList.get(++j));
        }
        catch (Exception e) {}
      } else if (word.equals("/H")) {
        try
        {
          imHeight = Integer.parseInt((String)wordList.get(++j));
        }
        catch (Exception e) {}
      } else if (word.equals("/BPC"))
      {
        try
        {
          bpc = Integer.parseInt((String)wordList.get(++j));
        }
        catch (Exception e) {}
        blackIs1 = bpc == 1;
        dict.put("BitsPerComponent", new PdfNumber(bpc));
      }
      else if (!word.equals("ID")) {
        if (word.equals("/F"))
        {
          // /F keeps the filter name or array text for decoding below.
          filter = ((String)wordList.get(++j)).trim();
        }
        else if (word.equals("/K"))
        {
          try
          {
            ccittK = Integer.parseInt((String)wordList.get(++j));
          }
          catch (Exception e) {}
          dict.put("K", new PdfNumber(ccittK));
        }
        else if ((word.equals("/D")) || (word.equals("/Decode")))
        {
          // The decode array is split on spaces and line breaks between the brackets and parsed as
          // integers, so [1 0] gives {1, 0}. A non-integer entry is logged as a failure and leaves
          // the remaining entries 0.
          String decodeStr = (String)wordList.get(++j);
          try
          {
            List<String> tokens = new ArrayList();
            byte[] b = decodeStr.getBytes(StandardCharsets.UTF_8);
            StringBuilder temp = new StringBuilder();
            for (int i = 0; i < b.length; i++) {
              if (b[i] != 91) {
                if (b[i] == 93)
                {
                  if (temp.length() > 0) {
                    tokens.add(temp.toString());
                  }
                  i = b.length + 1;
                }
                else if ((b[i] != 32) && (b[i] != 10) && (b[i] != 13))
                {
                  temp.append((char)b[i]);
                }
                else
                {
                  if (temp.length() > 0) {
                    tokens.add(temp.toString());
                  }
                  temp.delete(0, temp.length());
                }
              }
            }
            decode = new int[tokens.size()];
            int i = 0;
            for (Iterator it = tokens.iterator(); it.hasNext();)
            {
              String s = (String)it.next();
              decode[i] = Integer.parseInt(s);
              i++;
            }
          }
          catch (Exception e)
          {
            Logger.logFailure(e, "cannot parse /Decode array");
          }
        }
        else if (word.startsWith("/DP"))
        {
          // A decode-parameters key makes sure BitsPerComponent exists, defaulting to 8.
          if (!dict.hasKey("BitsPerComponent")) {
            dict.put("BitsPerComponent", new PdfNumber(8));
          }
        }
        else if (word.startsWith("/Predictor"))
        {
          try
          {
            predictor = Integer.parseInt((String)wordList.get(++j));
          }
          catch (Exception e) {}
          dict.put("Predictor", new PdfNumber(predictor));
        }
        else if (word.startsWith("/Columns"))
        {
          try
          {
            columns = Integer.parseInt((String)wordList.get(++j));
          }
          catch (Exception e) {}
          dict.put("Columns", new PdfNumber(columns));
        }
        else if (word.startsWith("/Colors"))
        {
          try
          {
            colorComp = Integer.parseInt((String)wordList.get(++j));
          }
          catch (Exception e) {}
          dict.put("Colors", new PdfNumber(colorComp));
        }
        else if (word.startsWith("/CS"))
        {
          // Only an indexed colour space array is used: the hex text between its first '<' and
          // last '>' becomes the palette bytes.
          String cs = (String)wordList.get(++j);
          if (cs.startsWith("["))
          {
            String arrayString = cs.substring(1, cs.length() - 1);
            try
            {
              if (arrayString.startsWith("/I"))
              {
                String hexString = arrayString.substring(arrayString.indexOf("<") + 1, arrayString.lastIndexOf(">"));
                
                palette = HexUtil.fromHex(hexString);
              }
            }
            catch (Exception e)
            {
              Logger.warn("cant parse colorspace array for inline graphic:" + e.getMessage());
            }
          }
        }
      }
    }
    // Without any parameters the filters get a null dictionary; otherwise Width and Height are
    // added for them.
    if (dict.isEmpty()) {
      dict = null;
    }
    if (filter != null) {
      try
      {
        String[] filterList = null;
        byte[] b;
        // A filter array is parsed with the PDF lexer and each element is turned back into a slash
        // name; a single filter is used as written.
        if (filter.charAt(0) == '[')
        {
          b = filter.getBytes(StandardCharsets.UTF_8);
          ByteArrayReader reader = new ByteArrayReader(b);
          PdfLexer lexer = new PdfLexer(reader);
          PdfArray array = (PdfArray)PdfIndirect.parse(lexer, reader, this.doc, false, false, false, this.doc.getParserContext());
          lexer.close();
          int s = array.size();
          filterList = new String[s];
          for (int i = 0; i < s; i++) {
            filterList[i] = ("/" + array.get(i).toString());
          }
        }
        else
        {
          filterList = new String[] { filter };
        }
        if (dict != null)
        {
          dict.put("Width", new PdfNumber(imWidth));
          dict.put("Height", new PdfNumber(imHeight));
        }
        for (String s : filterList)
        {
          imageData = StreamFilters.decode(imageData, s, dict);
          // After the loop, blackIs1 reflects only the last filter: true when it is /CCF.
          blackIs1 = s.equals("/CCF");
        }
      }
      catch (Exception e)
      {
        Logger.warn("Could not decode inline image data using filter '" + filter + "' : " + e.getClass().getName() + " " + e.getMessage());
        
        // A decoding failure drops the data, so createInlineImage returns null and nothing is
        // drawn.
        imageData = null;
      }
    }
    boolean isMask = false;
    // An image mask whose decode array starts with 1 has inverted polarity.
    if ((imageMask) && (decode != null)) {
      isMask = decode[0] == 1;
    }
    // Black-is-one data without a palette gets a two-entry RGB palette from the fill colour, or
    // the stroke colour in text rendering mode 1. Normally index 0 is that colour and index 1
    // white; for an inverted mask the entries swap and the mask flag is cleared, so
    // createInlineImage does not invert again.
    if ((palette == null) && (blackIs1))
    {
      palette = new byte[6];
      Color c;
      if (this.graphicsState.getTextRenderingMode() == 1) {
        c = (Color)this.graphicsState.getStrokePaint();
      } else {
        c = (Color)this.graphicsState.getFillPaint();
      }
      if (isMask)
      {
        palette[0] = -1;
        palette[1] = -1;
        palette[2] = -1;
        palette[3] = ((byte)c.getRed());
        palette[4] = ((byte)c.getGreen());
        palette[5] = ((byte)c.getBlue());
        isMask = false;
      }
      else
      {
        palette[0] = ((byte)c.getRed());
        palette[1] = ((byte)c.getGreen());
        palette[2] = ((byte)c.getBlue());
        palette[3] = -1;
        palette[4] = -1;
        palette[5] = -1;
      }
    }
    BufferedImage image = createInlineImage(imWidth, imHeight, bpc, imageData, null, palette, isMask);
    if (image != null)
    {
      // Inline images pass no dictionary, so drawImage skips its mask and CCITT handling.
      drawImage(image, null, image.getColorModel().getPixelSize() == 1);
      
      image.flush();
    }
  }
  
  private final void setLineJoin(int lineJoin)
  {
    this.graphicsState.setLineJoin(lineJoin);
  }
  
  private final void setLineCap(int capStyle)
  {
    this.graphicsState.setLineCap(capStyle);
  }
  
  private final void fillPathWithRule(boolean evenOdd)
  {
    this.path.setWindingRule(evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
    this.path.closePath();
    Shape shape = this.path.createShape(this.graphicsState.getMatrix().values, this.path.isClipping(), true);
    if (shape != null) {
      try
      {
        if (!this.hideContent) {
          paintPath(shape, 0);
        }
        if (this.contentListener != null) {
          this.contentListener.addShape(this.graphics, shape);
        }
      }
      catch (ParseException e)
      {
        Logger.logException(e);
      }
    }
    this.path.clear();
  }
  
  private final void setCharSpacing(float space)
  {
    this.textState.setCharSpacing(space);
  }
  
  private final void setWordSpacing(float space)
  {
    this.textState.setWordSpacing(space);
  }
  
  /**
   * Percent becomes a factor: 100 gives 1.0 and 50 gives 0.5.
   */
  private final void setHorizontalScaling(float scaling)
  {
    this.textState.setHorizontalScaling(scaling / 100.0F);
  }
  
  private final void setTextRise(float rise)
  {
    this.textState.setRise(rise);
  }
  
  private final void setRenderingMode(List<byte[]> operands)
  {
    int mode = PdfNumber.parseInt(operands.get(0));
    this.graphicsState.setTextRenderingMode(mode);
  }
  
  /**
   * Moves down by the leading: with leading 14 the next line starts 14 units lower in text space.
   */
  private final void moveToNextLine()
  {
    moveText(0.0F, -this.textState.getLeading());
    this.textState.setPositioned(false);
  }
  
  private final void setLeading(float leading)
  {
    this.textState.setLeading(leading);
  }
  
  /**
   * Sets font and size from the name and size operands; a size that cannot be parsed keeps 12. A
   * name not among the loaded resource names is matched against the loaded fonts' names and base
   * names, and failing that a default PdfFont is made from the name.
   */
  private final void setFont(List<byte[]> operands)
  {
    String fontName = bytesToString(operands.get(0)).substring(1);
    float fontSize = 12.0F;
    try
    {
      fontSize = parseNumber(operands.get(1));
    }
    catch (NumberFormatException e)
    {
      Logger.warn("error reading fontsize (Tf) for " + fontName + " : " + e.getMessage());
    }
    PdfFont font = this.fontsByName.get(fontName);
    if (font == null)
    {
      for (PdfFont f : this.fontsByName.values()) {
        if ((f != null) && ((fontName.equals(f.getName())) || (fontName.equals(f.getBaseName()))))
        {
          font = f;
          break;
        }
      }
      if (font == null)
      {
        font = new PdfFont(fontName);
        Logger.warn("Did not find parsed font for '" + fontName + "'. Use default font '" + font.getName() + "'.");
      }
    }
    this.textState.setFont(font);
    this.textState.setFontSize(fontSize);
  }
  
  /**
   * Replaces the text matrix with the six operands and copies it into the line matrix, so later
   * line moves start from here.
   */
  private final void setTextMatrix(List<byte[]> operands)
  {
    for (int i = 0; i < 6; i++) {
      this.matrixBuffer[i] = parseNumber(operands.get(i));
    }
    double[][] matrix = { { this.matrixBuffer[0], this.matrixBuffer[1], 0.0D }, { this.matrixBuffer[2], this.matrixBuffer[3], 0.0D }, { this.matrixBuffer[4], this.matrixBuffer[5], 1.0D } };
    
    this.textState.setTextMatrix(new Matrix(matrix));
    this.textState.updateLineMatrix();
    this.textState.setPositioned(false);
  }
  
  private final void showText(List<byte[]> operands)
    throws ParseException
  {
    showTextString(operands, false);
  }
  
  /**
   * Shows one string or a TJ array. The bytes split into strings in () or <> and, between strings,
   * numbers that shift the next glyph by -n/1000. Each code becomes a glyph placed by the text
   * matrix, CTM, font size, scaling and rise, advanced by its width plus spacing; the end position
   * goes back into the text matrix. Rendering mode 3 draws and reports nothing.
   */
  private final void showTextString(List<byte[]> operands, boolean allowNumbers)
    throws ParseException
  {
    if (this.graphicsState.getTextRenderingMode() == 3) {
      return;
    }
    byte[] textBytes = operands.get(0);
    // Leading and trailing bytes up to the space character are trimmed, but only when the first
    // byte is one of them.
    if (textBytes[0] <= 32)
    {
      int from = 0;
      int to = textBytes.length;
      while ((from < to) && (textBytes[from] <= 32)) {
        from++;
      }
      while ((from < to) && (textBytes[(to - 1)] <= 32)) {
        to--;
      }
      if ((from > 0) || (to < textBytes.length))
      {
        byte[] b = new byte[to - from];
        System.arraycopy(textBytes, from, b, 0, b.length);
        textBytes = b;
      }
    }
    // The collector receives the operand bytes as UTF-8 text before any character code decoding.
    if (this.contentListener != null) {
      this.contentListener.addText(new String(textBytes, StandardCharsets.UTF_8), this.textState.getFont());
    }
    this.leadingBuffer.reset();
    boolean open = false;
    char openChar = '(';
    char closeChar = ')';
    
    float fontSize = this.textState.getFontSize();
    // Spacing is divided by the font size because the glyph matrix already includes the size: Tc 1
    // at size 10 becomes 0.1 glyph units, which is 1 text unit.
    float charSpace = this.textState.getCharSpacing() / fontSize;
    float wordSpace = this.textState.getWordSpacing() / fontSize;
    float leading = 0.0F;
    float offset = 0.0F;
    
    double[][] oriTM = this.textState.getTextMatrix().values;
    // Row-vector product: glyph space to device goes through the text matrix, then the CTM.
    double[][] finalTM = Matrix.multiply(oriTM, this.graphicsState.getMatrix().values);
    if (fontSize < 0.0F)
    {
      finalTM[2][0] -= finalTM[0][0] / 2.0D;
      finalTM[2][1] -= finalTM[1][1] / 2.0D;
    }
    // After an earlier show without repositioning, the text matrix translation already holds the
    // combined end position stored at the end of this method, so it is used as is instead of being
    // transformed again.
    if (this.textState.isPositioned())
    {
      finalTM[2][0] = oriTM[2][0];
      finalTM[2][1] = oriTM[2][1];
    }
    // Scale matrix in row-vector form: x by size times horizontal scaling, y by size, and the rise
    // as the y translation.
    this.fontScaleMatrix[0][0] = (fontSize * this.textState.getHorizontalScaling());
    this.fontScaleMatrix[1][1] = fontSize;
    this.fontScaleMatrix[2][1] = this.textState.getRise();
    this.fontScaleMatrix[2][2] = 1.0D;
    float oldXw = 0.0F;
    float oldYw = 0.0F;
    finalTM = Matrix.multiply(this.fontScaleMatrix, finalTM);
    if (finalTM[1][1] != 0.0D)
    {
      oldYw = finalTM[1][1] < 0.0D ? (int)(finalTM[1][1] - 0.5D) : (int)(finalTM[1][1] + 0.5D);
      if (oldYw == 0.0F) {
        oldXw = finalTM[0][1] < 0.0D ? (int)(finalTM[0][1] - 0.5D) : (int)(finalTM[0][1] + 0.5D);
      }
    }
    else
    {
      oldXw = finalTM[1][0] < 0.0D ? (int)(finalTM[1][0] - 0.5D) : (int)(finalTM[1][0] + 0.5D);
      if (oldXw == 0.0F) {
        oldXw = finalTM[0][0] < 0.0D ? (int)(finalTM[0][0] - 0.5D) : (int)(finalTM[0][0] + 0.5D);
      }
      if (oldXw < 0.0F) {
        oldXw = -oldXw;
      }
    }
    PdfFont font = this.textState.getFont();
    // composite (Type0) fonts use two bytes per character code
    boolean useVectorFonts = font.getFontType() == 0;
    Stroke oldstroke = this.graphics.getStroke();
    Composite oldcomposite = this.graphics.getComposite();
    // Paint, stroke and alpha are set once for the whole string: stroke paint and stroke alpha in
    // rendering mode 1, fill otherwise. A composite is set only when alpha is not 1.
    if (!this.hideContent)
    {
      this.textState.setPositioned(true);
      
      float alpha;
      if (this.graphicsState.getTextRenderingMode() == 1)
      {
        this.graphics.setPaint(this.graphicsState.getStrokePaint());
        alpha = this.graphicsState.getStrokeAlpha();
      }
      else
      {
        this.graphics.setPaint(this.graphicsState.getFillPaint());
        alpha = this.graphicsState.getFillAlpha();
      }
      this.graphics.setStroke(this.graphicsState.getStroke());
      if (alpha != 1.0F) {
        this.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      }
    }
    byte previousByte = -1;
    byte beforePreviousByte = -1;
    this.textBuffer.reset();
    for (int i = 0; i < textBytes.length; i++)
    {
      // A byte counts as escaped when it follows a single backslash; a double backslash escapes
      // nothing.
      boolean isEscaped = (previousByte == 92) && (beforePreviousByte != 92);
      byte byt = textBytes[i];
      // The first ( or < seen outside a string picks the delimiter pair used until that string
      // closes.
      if (((byt == 60) || (byt == 40)) && (!open))
      {
        openChar = (char)byt;
        closeChar = byt == 60 ? '>' : ')';
      }
      if (byt == openChar) {
        if (!isEscaped) {
          open = true; } else {
          this.textBuffer.write(byt);
        }
      } else if (byt == closeChar) {
        if (!isEscaped)
        {
          open = false;
          if (this.leadingBuffer.size() > 0)
          {
            // A number between strings, for example -250 in [(A) -250 (B)], shifts the next glyph
            // by -(-250)/1000 = +0.25 units of font size.
            String offsetLeading = new String(this.leadingBuffer.toByteArray(), StandardCharsets.UTF_8).trim();
            if (offsetLeading.length() > 0) {
              try
              {
                offset += -Float.parseFloat(offsetLeading) / 1000.0F;
              }
              catch (NumberFormatException e)
              {
                Logger.warn("Could not parse leading before text in PDF Tj: " + offsetLeading);
              }
            }
            this.leadingBuffer.reset();
          }
          // Codes are read from the collected bytes one at a time, or two at a time and combined
          // for composite fonts.
          PushbackByteReader in = new PushbackByteReader(new ByteArrayInputStream(this.textBuffer.toByteArray()));
          while (true)
          {
            CharCode c = readNextCharCode(in, openChar);
            if (c.code < 0) {
              break;
            }
            if (useVectorFonts)
            {
              CharCode c2 = readNextCharCode(in, openChar);
              if (c2.code < 0) {
                throw new ParseException("Second UCS-2 byte missing in PDF Tj: " + HexUtil.toHex(this.textBuffer.toByteArray()), 0);
              }
              // The high byte comes first: 0x01 then 0x41 give 0x0141.
              c.code = (c.code << 8 | c2.code);
              c.length += c2.length;
            }
            // Advances by the previous glyph's width and spacing plus any array shift; the shift
            // is then used up.
            this.textOffsetMatrix[2][0] = (leading + offset);
            finalTM = Matrix.multiply(this.textOffsetMatrix, finalTM);
            offset = 0.0F;
            float charWidth = font.getWidth(c.code);
            AffineTransform oldTransf = this.graphics.getTransform();
            // Type 3 fonts draw a shape cached on the font, scaled by the font matrix. When no
            // shape exists yet, the glyph procedure is run and the resulting path is stored on the
            // font for later codes.
            if (font.getFontType() == 3)
            {
              AffineTransform trans = new AffineTransform(finalTM[0][0], finalTM[0][1], finalTM[1][0], finalTM[1][1], finalTM[2][0], finalTM[2][1]);
              
              trans.scale(font.getMatrixValue(0), font.getMatrixValue(3));
              this.graphics.transform(trans);
              Shape shape = font.getGlyphShape(c.code);
              if (shape != null)
              {
                if (!this.hideContent) {
                  paintPath(shape, 0);
                }
                if (this.contentListener != null)
                {
                  String text = font.getUnicode(c.code);
                  if (text != null)
                  {
                    try
                    {
                      // Position of the code within the operand: in (AB) the closing byte is at 3,
                      // so A, one byte with one byte left after it, gets 3 - 1 - 1 = 1, and B gets
                      // 2.
                      c.offset = (i - in.available() - c.length);
                    }
                    catch (IOException e)
                    {
                      Logger.logException(e);
                    }
                    c.text = text;
                    c.hex = (openChar == '<');
                    this.contentListener.addChar(this.graphics, shape, c);
                  }
                }
              }
              else
              {
                byte[] procedure = font.getCharProc(c.code);
                if (procedure != null)
                {
                  // The procedure runs on a fresh graphics state and path so it cannot disturb the
                  // page state; both are put back afterwards.
                  GraphicsState savedState = this.graphicsState;
                  PathState savedPath = this.path;
                  this.graphicsState = new GraphicsState();
                  this.path = new PathState();
                  List<ContentOperator> operators = ContentParser.parse(procedure);
                  executeOperators(operators);
                  Shape glyphShape = this.path.toShape();
                  font.setGlyphShape(c.code, glyphShape);
                  
                  this.graphicsState = savedState;
                  this.path = savedPath;
                }
                else
                {
                  Logger.error("Found type3 font which does not have any character procedures.");
                }
              }
            }
            else
            {
              // Embedded non-symbolic fonts use the glyph matrix as is, scaled by the font matrix.
              // Other fonts use it with the second row negated, and an outline wider than the
              // advance is squeezed horizontally: width 0.5 against an outline 0.6 wide scales by
              // about 0.833.
              Area a = font.getGlyphArea(c.code, charWidth);
              AffineTransform trans;
              if ((font.isEmbedded()) && (!font.isSymbolic()))
              {
                trans = new AffineTransform(finalTM[0][0], finalTM[0][1], finalTM[1][0], finalTM[1][1], finalTM[2][0], finalTM[2][1]);
                
                trans.scale(font.getMatrixValue(0), font.getMatrixValue(3));
                this.graphics.transform(trans);
              }
              else
              {
                trans = new AffineTransform(finalTM[0][0], finalTM[0][1], -finalTM[1][0], -finalTM[1][1], finalTM[2][0], finalTM[2][1]);
                if (!a.isEmpty())
                {
                  double realScale = charWidth / a.getBounds2D().getWidth();
                  if ((realScale < 1.0D) && (realScale != 0.0D)) {
                    a.transform(AffineTransform.getScaleInstance(realScale, 1.0D));
                  }
                }
                this.graphics.transform(trans);
              }
              if (!this.hideContent) {
                if (this.graphicsState.getTextRenderingMode() == 1) {
                  // the line width is in user space: the outline is stroked mapped there
                  AffineTransform glyphTransf = this.graphics.getTransform();
                  this.graphics.setTransform(oldTransf);
                  this.graphics.draw(trans.createTransformedShape(a));
                  this.graphics.setTransform(glyphTransf);
                } else {
                  this.graphics.fill(a);
                }
              }
              if (this.contentListener != null)
              {
                String text = font.getUnicode(c.code);
                if (text != null)
                {
                  try
                  {
                    c.offset = (i - in.available() - c.length);
                  }
                  catch (IOException e)
                  {
                    Logger.logException(e);
                  }
                  c.text = text;
                  c.hex = (openChar == '<');
                  this.contentListener.addChar(this.graphics, a, c);
                }
              }
            }
            // The Graphics2D transform is reset after every glyph because each glyph transform is
            // absolute.
            this.graphics.setTransform(oldTransf);
            leading = charWidth + charSpace;
            // Word spacing is added only after code 32, whether the codes are one or two bytes.
            if (c.code == 32) {
              leading += wordSpace;
            }
          }
          this.textBuffer.reset();
          this.leadingBuffer.reset();
        }
        else
        {
          this.textBuffer.write(byt);
        }
      }
      else if (open) {
        this.textBuffer.write(byt);
      } else if (byt != 91) {
        this.leadingBuffer.write(byt);
      }
      beforePreviousByte = previousByte;
      previousByte = byt;
    }
    // The last advance is applied and the end position, minus the rise, is written into the text
    // matrix, so the next show continues from there.
    this.textOffsetMatrix[2][0] = (leading + offset);
    Matrix m = this.textState.getTextMatrix();
    finalTM = Matrix.multiply(this.textOffsetMatrix, finalTM);
    m.values[2][0] = finalTM[2][0];
    m.values[2][1] = (finalTM[2][1] - this.textState.getRise());
    
    this.graphics.setStroke(oldstroke);
    this.graphics.setComposite(oldcomposite);
  }
  
  /**
   * Calls readCharCode again while it returns null for escaped line breaks; more than 1000 of them
   * in a row, or a read error, raises ParseException.
   */
  private final CharCode readNextCharCode(PushbackByteReader in, char openChar)
    throws ParseException
  {
    CharCode charCode = null;
    int counter = 0;
    while (charCode == null) {
      try
      {
        charCode = readCharCode(in, openChar);
      }
      catch (IOException e)
      {
        throw new ParseException(e.getMessage(), (int)in.getPosition());
      }
      if (counter++ > 1000) {
        throw new ParseException("Found 1000 linebreaks to be ignored in Tj", (int)in.getPosition());
      }
    }
    return charCode;
  }
  
  private final CharCode readCharCode(PushbackByteReader in, char openChar)
    throws ParseException, IOException
  {
    long start = in.getPosition();
    int c = in.read();
    if (c < 0) {
      return new CharCode(c, (int)(in.getPosition() - start));
    }
    if (c == 92)
    {
      int escaped = in.read();
      if (escaped < 0) {
        throw new ParseException("No further character found after backslash in PDF Tj command", 0);
      }
      char ch = (char)escaped;
      if (Character.isDigit(ch))
      {
        StringBuilder octal = new StringBuilder();
        octal.append(ch);
        // mark and reset let a byte after one or two octal digits be read again as the next code.
        in.mark(2);
        int oc = in.read();
        if ((oc > 0) && (Character.isDigit((char)oc)))
        {
          octal.append((char)oc);
          in.mark(2);
          int nextChar = in.read();
          if ((nextChar > 0) && (Character.isDigit((char)nextChar))) {
            octal.append((char)nextChar);
          } else {
            in.reset();
          }
        }
        else
        {
          in.reset();
        }
        c = Integer.parseInt(octal.toString(), 8);
      }
      else if (ch == 'u')
      {
        StringBuilder hexChar = new StringBuilder();
        for (int i = 0; i < 3; i++)
        {
          char next = (char)in.read();
          hexChar.append(next);
        }
        try
        {
          c = Integer.parseInt(hexChar.toString(), 16);
        }
        catch (NumberFormatException e)
        {
          Logger.logException(e);
          throw new ParseException("CharID in \\u in PDF Tj invalid: " + e.getMessage(), 0);
        }
      }
      else
      {
        if ((ch == '\r') || (ch == '\n'))
        {
          if (ch == '\r')
          {
            in.mark(2);
            if (in.read() != 10) {
              in.reset();
            }
          }
          return null;
        }
        if (ch == 'r') {
          ch = '\r';
        } else if (ch == 'n') {
          ch = '\n';
        } else if (ch == 'b') {
          ch = '\b';
        } else if (ch == 't') {
          ch = '\t';
        } else if (ch == 'f') {
          ch = '\f';
        }
        c = ch;
      }
    }
    else if (openChar == '<')
    {
      while (CharUtil.isSkippable((byte)c)) {
        c = in.read();
      }
      int digits = 2;
      this.hexBuffer.reset();
      this.hexBuffer.write(c);
      for (int i = 1; i < digits; i++)
      {
        do
        {
          c = in.read();
        } while (CharUtil.isSkippable((byte)c));
        this.hexBuffer.write(c);
      }
      String hex = new String(this.hexBuffer.toByteArray(), StandardCharsets.UTF_8);
      try
      {
        c = Integer.parseInt(hex, 16);
      }
      catch (NumberFormatException e)
      {
        Logger.logException(e);
        throw new ParseException("CharID in <> in PDF Tj invalid: " + e.getMessage(), 0);
      }
    }
    return new CharCode(c, (int)(in.getPosition() - start));
  }
  
  /**
   * The new text and line matrix is the translation times the line matrix. Example: a line matrix
   * at (72,700) with unit scale and Td 0 -14 gives (72,686).
   */
  private final void moveText(float dx, float dy)
  {
    this.translationMatrix[2][0] = dx;
    this.translationMatrix[2][1] = dy;
    
    Matrix lineMatrix = this.textState.getLineMatrix();
    Matrix newTm = Matrix.concat(new Matrix(this.translationMatrix), lineMatrix);
    
    this.textState.setTextMatrix(newTm);
    this.textState.updateLineMatrix();
    this.textState.setPositioned(false);
  }
  
  /**
   * Like moveText, but the leading also becomes -dy: TD 0 -14 sets the leading to 14.
   */
  private final void moveTextSetLeading(float dx, float dy)
  {
    moveText(dx, dy);
    setLeading(-dy);
  }
  
  private final void setFillRgb(float r, float g, float b)
  {
    this.graphicsState.setFillColorSpaceType(1);
    this.graphicsState.setFillColor(new Color(r, g, b));
  }
  
  private final void setStrokeRgb(float r, float g, float b)
  {
    this.graphicsState.setStrokeColorSpaceType(1);
    this.graphicsState.setStrokeColor(new Color(r, g, b));
  }
  
  /**
   * Builds an image from inline data. At 4 or 8 bits, palette indices are expanded to RGB triplets
   * and wrapped in a three-band interleaved raster. One-bit data becomes a packed binary image,
   * using the palette if any, inverted when it is an image mask. Missing data, an invalid size or
   * any other depth gives null.
   */
  private final BufferedImage createInlineImage(int width, int height, int bpc, byte[] data, ArrayList<byte[]> decode, byte[] palette, boolean isImageMask)
  {
    if (data == null) {
      return null;
    }
    if (!isValidImageSize(width, height))
    {
      Logger.warn("Invalid dimension " + width + "x" + height + " of inline graphic.");
      return null;
    }
    BufferedImage image = null;
    if ((bpc == 8) || (bpc == 4))
    {
      int len = width * height;
      try
      {
        // A palette is applied when the data holds one byte per pixel, or one more, or whenever
        // the depth is 8.
        if (((len == data.length) || (len + 1 == data.length)) && (palette != null)) {
          data = ImageUtil.expandIndexed(width, height, bpc, 3, palette, data, false);
        } else if ((bpc == 8) && (palette != null)) {
          data = ImageUtil.expandIndexed(width, height, bpc, 3, palette, data, false);
        }
      }
      catch (Exception e)
      {
        Logger.warn("error converting indexed data into rgb: " + e.getMessage());
        return null;
      }
      image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      DataBufferByte db = new DataBufferByte(data, data.length);
      try
      {
        image.setData(Raster.createInterleavedRaster(db, width, height, width * 3, 3, ColorComponents.RGB_OFFSETS, null));
      }
      catch (Exception e)
      {
        Logger.warn(e.getClass().getName() + ": " + e.getMessage() + " w=" + width + " h=" + height + " d=" + bpc + " len=" + data.length);
        return null;
      }
    }
    else if (bpc == 1)
    {
      if (palette == null)
      {
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
      }
      else
      {
        IndexColorModel colorModel = new IndexColorModel(1, 2, palette, 0, false);
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colorModel);
      }
      image.setData(Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, 1, null));
      if (isImageMask) {
        image = (BufferedImage)ImageInverter.invert(image);
      }
    }
    else
    {
      Logger.warn("Image type for inline graphic width depth '" + bpc + "' and decode params '" + decode + "' not supported.");
    }
    return image;
  }
  
  /**
   * Rejects non-positive sizes and sizes whose four-byte pixels would exceed Integer.MAX_VALUE:
   * 20000x20000 passes at 1.6e9, while 30000x20000 fails at 2.4e9.
   */
  private static boolean isValidImageSize(int width, int height)
  {
    return (width > 0) && (height > 0) && ((long)width * (long)height * 4L <= Integer.MAX_VALUE);
  }
  
  /**
   * Turns an image XObject's data into a BufferedImage. Stream filters other than DCT, JPX and
   * JBIG2 are decoded here with per-filter parameters, and the colour space decides how samples
   * become pixels. An SMask or Mask is decoded recursively with inner set and this image as
   * outerImage, then merged by applyMask. Returns null for an invalid size or when no image can be
   * built.
   */
  private final BufferedImage decodeImage(PdfDictionary imageDict, int width, int height, byte[] data, boolean inner, Image outerImage)
    throws ParseException
  {
    if (!isValidImageSize(width, height))
    {
      Logger.warn("Invalid image dimension " + width + "x" + height + ".");
      return null;
    }
    List<PdfName> filters = new ArrayList();
    PdfObject filter = imageDict.lookup("Filter");
    if (filter != null)
    {
      if ((filter instanceof PdfName))
      {
        filters.add((PdfName)filter);
      }
      else if ((filter instanceof PdfArray))
      {
        PdfArray filterList = (PdfArray)filter;
        for (int i = 0; i < filterList.size(); i++)
        {
          filters.add((PdfName)filterList.get(i));
        }
      }
      else
      {
        throw new ParseException("Filter of PDF object is of type " + filter.getClass().getName(), 0);
      }
    }
    Logger.debug("Image data found using filter: " + filter);
    
    PdfBoolean imageMaskObj = (PdfBoolean)imageDict.lookup("ImageMask");
    boolean isMask = (imageMaskObj != null) && (imageMaskObj.value);
    
    // For stencil masks, the RGB of the fill colour paints the marked samples.
    byte[] maskColor = new byte[4];
    if (isMask)
    {
      Paint paint = this.graphicsState.getFillPaint();
      if ((paint instanceof Color))
      {
        Color c = (Color)paint;
        int rgb = c.getRGB();
        maskColor[0] = ((byte)(rgb >> 16 & 0xFF));
        maskColor[1] = ((byte)(rgb >> 8 & 0xFF));
        maskColor[2] = ((byte)(rgb & 0xFF));
      }
    }
    boolean isJpeg = false;
    boolean isJpeg2000 = false;
    boolean isJBig = false;
    
    PdfObject decodeParms = imageDict.lookup("DecodeParms");
    if (decodeParms == null) {
      decodeParms = imageDict.lookup("DP");
    }
    for (PdfName name : filters)
    {
      String filtername = name.getName();
      PdfDictionary filterParms = null;
      if (decodeParms != null) {
        if ((decodeParms instanceof PdfArray))
        {
          int indexOf = filters.indexOf(name);
          PdfObject parm = ((PdfArray)decodeParms).get(indexOf);
          if ((parm instanceof PdfDictionary)) {
            filterParms = (PdfDictionary)parm;
          } else if (!(parm instanceof PdfNull)) {
            if ((parm instanceof PdfReference))
            {
              PdfIndirect ind = this.doc.resolve(parm.getObjectNumber());
              if ((ind instanceof PdfDictionary)) {
                filterParms = (PdfDictionary)ind;
              } else {
                Logger.warn("Found decode param using ref " + parm + " with unknown type:" + ind);
              }
            }
            else
            {
              Logger.warn("Found decode param in array with unknown type:" + parm);
            }
          }
        }
        else if ((decodeParms instanceof PdfDictionary))
        {
          filterParms = (PdfDictionary)decodeParms;
        }
        else
        {
          Logger.warn("Found decode param with unknown type:" + decodeParms);
        }
      }
      if (filterParms != null)
      {
        // The filters see the image size through their parameters.
        filterParms.put("Width", imageDict.lookup("Width"));
        filterParms.put("Height", imageDict.lookup("Height"));
      }
      // These encoded formats are left undecoded here and handled by their own decoders below.
      if ((filtername.equals("DCTDecode")) || (filtername.equals("DCT"))) {
        isJpeg = true;
      } else if ((filtername.equals("JPXDecode")) || (filtername.equals("JPX"))) {
        isJpeg2000 = true;
      } else if (filtername.equals("JBIG2Decode")) {
        isJBig = true;
      } else {
        try
        {
          data = StreamFilters.decode(data, filtername, filterParms);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          Logger.warn("decoding " + filtername + " failed:" + e.getMessage());
        }
      }
    }
    String cs = null;String firstPartOfArray = null;
    byte[] icc = null;
    PdfObject colorSpaceObj = imageDict.lookup("ColorSpace");
    // A name gives the space directly. In an array, the first recognised name sets the family and
    // a later name is kept as the base; a string or stream entry supplies ICC profile data or, for
    // Indexed, the lookup table in icc.
    if ((colorSpaceObj instanceof PdfName))
    {
      cs = ((PdfName)colorSpaceObj).getName();
    }
    else if ((colorSpaceObj instanceof PdfArray))
    {
      PdfArray csArray = (PdfArray)colorSpaceObj;
      for (int i = 0; i < csArray.size(); i++)
      {
        PdfObject o = csArray.get(i);
        if ((o instanceof PdfName))
        {
          String csn = ((PdfName)o).getName();
          if (cs != null)
          {
            firstPartOfArray = csn;
          }
          else if (csn.startsWith("Device"))
          {
            cs = csn;
          }
          else if (csn.startsWith("CalGray"))
          {
            cs = "CalGray";
          }
          else if (csn.startsWith("ICCBased"))
          {
            cs = "ICCBased";
            PdfObject obj = csArray.getLast();
            if ((obj instanceof PdfString))
            {
              icc = ((PdfString)obj).getBytes();
            }
            else if ((obj instanceof PdfReference))
            {
              PdfIndirect ind = this.doc.resolve(obj.getObjectNumber());
              if ((ind instanceof PdfDictionary)) {
                icc = ((PdfDictionary)ind).getDecodedData();
              }
            }
          }
          else
          {
            if (csn.startsWith("Indexed"))
            {
              cs = "Indexed";
              // the base space tells the size of the palette entries
              firstPartOfArray = csArray.get(1) instanceof PdfName ? ((PdfName)csArray.get(1)).getName() : null;
              // The lookup table is the last array element, either inline or as a stream.
              PdfObject obj = csArray.getLast();
              if ((obj instanceof PdfString))
              {
                icc = ((PdfString)obj).getBytes();
                break;
              }
              if ((obj instanceof PdfReference))
              {
                PdfIndirect ind = this.doc.resolve(obj.getObjectNumber());
                if ((ind instanceof PdfDictionary)) {
                  icc = ((PdfDictionary)ind).getDecodedData();
                }
              }
              break;
            }
            if (csn.startsWith("Separation"))
            {
              cs = "Separation";
              break;
            }
          }
        }
        else if ((o instanceof PdfString))
        {
          icc = ((PdfString)o).getBytes();
        }
        else if ((o instanceof PdfReference))
        {
          PdfIndirect ind = this.doc.resolve(o.getObjectNumber());
          if ((ind instanceof PdfDictionary)) {
            icc = ((PdfDictionary)ind).getDecodedData();
          }
        }
      }
    }
    // DeviceRGB is the default for both the space and its base.
    if (cs == null) {
      cs = "DeviceRGB";
    }
    if (firstPartOfArray == null) {
      firstPartOfArray = "DeviceRGB";
    }
    int colorSpaceType = ColorSpaceInfo.typeOf(cs);
    int alternateSpaceType = ColorSpaceInfo.typeOf(firstPartOfArray);
    ColorSpace colorSpace = ColorSpaceInfo.toColorSpace(colorSpaceType);
    byte[] decodeTable = null;
    // If the ICC profile cannot be loaded, the default colour space for the type stays in use.
    if (colorSpaceType == 6)
    {
      try
      {
        ICC_Profile iccProfile = ICC_Profile.getInstance(icc);
        colorSpace = new ICC_ColorSpace(iccProfile);
      }
      catch (IllegalArgumentException e)
      {
        Logger.logFailure(e, "Could not create ICC profile. Will take default " + colorSpace.getClass().getName() + " without ICC profile data.");
      }
      catch (Exception e)
      {
        Logger.logFailure(e, "An error occured getting the ICC profile: " + e.getMessage());
      }
    }
    else if ((colorSpaceType != 5) && (colorSpaceType == 7))
    {
      decodeTable = icc;
    }
    int bpc = 8;
    int componentCount = colorSpace.getNumComponents();
    if (imageDict.get("BitsPerComponent") != null) {
      bpc = ((PdfNumber)imageDict.get("BitsPerComponent")).intValue();
    }
    // CCITT and JBIG2 output is always treated as one bit and one component.
    String lastFilter = filters.isEmpty() ? "" : filters.get(filters.size() - 1).getName();
    if ((lastFilter.equals("CCITTFaxDecode")) || (lastFilter.equals("JBIG2Decode")))
    {
      bpc = 1;
      componentCount = 1;
    }
    PdfObject smaskContainer = imageDict.lookup("SMask");
    if (smaskContainer == null) {
      smaskContainer = imageDict.lookup("Mask");
    }
    BufferedImage rgbImg = null;
    if (isJpeg)
    {
      rgbImg = decodeJpeg(data, colorSpace, colorSpaceType, imageDict);
    }
    else if (isJpeg2000)
    {
      // A labelled placeholder replaces JPEG 2000 decoding; when a mask is present it returns
      // null, and the decoded mask alone is then used below.
      rgbImg = createJpeg2000Placeholder(data, width, height, smaskContainer == null);
    }
    else if (isJBig)
    {
      byte[] globalData = null;
      if (decodeParms != null)
      {
        if ((decodeParms instanceof PdfArray))
        {
          PdfArray parmsArray = (PdfArray)decodeParms;
          if (parmsArray.size() > 0) {
            decodeParms = parmsArray.get(0);
          }
        }
        if ((decodeParms instanceof PdfDictionary))
        {
          PdfObject globals = ((PdfDictionary)decodeParms).lookup("JBIG2Globals");
          if ((globals instanceof PdfDictionary)) {
            globalData = ((PdfDictionary)globals).getRawData();
          }
        }
        else
        {
          Logger.warn("Unknown PDF object for jbig2 decoding parameter: " + decodeParms.getClass().getName());
        }
      }
      rgbImg = decodeJbig2(data, globalData, isMask, inner, maskColor);
      // Decode [1 0] inverts the JBIG2 bitmap, except for an inner mask decoded without an outer
      // image.
      PdfArray decode = (PdfArray)imageDict.get("Decode");
      if ((decode != null) && ((!inner) || (outerImage != null)))
      {
        int[] decodeValues = decode.toIntArray();
        if ((decodeValues[0] == 1) && (decodeValues[1] == 0)) {
          rgbImg = (BufferedImage)ImageInverter.invert(rgbImg);
        }
      }
    }
    else
    {
      PdfArray decode = (PdfArray)imageDict.get("Decode");
      if (decode != null)
      {
        float[] decodeArray = decode.toFloatArray();
        // An inner mask without an outer image applies the decode array only for one-bit data
        // whose first decode value is below 1.
        if ((inner) && (outerImage == null))
        {
          if ((bpc == 1) && (decodeArray[0] < 1.0F)) {
            applyDecodeArray(data, decodeArray, bpc, colorSpaceType);
          }
        }
        else {
          applyDecodeArray(data, decodeArray, bpc, colorSpaceType);
        }
      }
      if (isMask)
      {
        // A black stencil mask becomes a plain one-bit image; any other fill colour is expanded to
        // RGBA through a two-entry palette of that colour and white.
        if ((maskColor[0] == 0) && (maskColor[1] == 0) && (maskColor[2] == 0))
        {
          WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, 1, null);
          
          BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
          img.setData(raster);
          return img;
        }
        int targetBands = 4;
        byte[] expanded = ImageUtil.expandIndexed(width, height, 1, targetBands, new byte[] { maskColor[0], maskColor[1], maskColor[2], -1, -1, -1 }, data, true);
        
        WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(expanded, expanded.length), width, height, width * targetBands, targetBands, ColorComponents.RGBA_OFFSETS, null);
        
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setData(raster);
        return img;
      }
      if ((colorSpaceType == 7) && (decodeTable != null))
      {
        int channelCount = componentCount;
        // With a gray base, each palette byte is tripled into RGB: 0x00 0xFF becomes 00 00 00 FF
        // FF FF.
        if ((alternateSpaceType == 3) || (alternateSpaceType == 4))
        {
          int counter = 0;
          byte[] expanded = new byte[decodeTable.length * 3];
          for (byte b : decodeTable)
          {
            expanded[(counter++)] = b;
            expanded[(counter++)] = b;
            expanded[(counter++)] = b;
          }
          decodeTable = expanded;
          channelCount = 3;
        }
        try
        {
          byte[] rgbData = ImageUtil.expandIndexed(width, height, bpc, channelCount, decodeTable, data, false);
          WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgbData, rgbData.length), width, height, width * channelCount, channelCount, ColorComponents.RGB_OFFSETS, null);
          
          rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
          rgbImg.setData(raster);
        }
        catch (Exception e)
        {
          // If expansion fails, one-bit one-component data is still shown as a plain binary image.
          if ((bpc == 1) && (componentCount == 1))
          {
            WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, bpc, null);
            
            rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            rgbImg.setData(raster);
          }
          else
          {
            Logger.logException(e);
          }
        }
      }
      else if ((bpc == 1) && (componentCount == 1))
      {
        WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, bpc, null);
        
        rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        rgbImg.setData(raster);
      }
      else if ((colorSpaceType != 1) && (colorSpaceType != 6) && (colorSpaceType != 7))
      {
        // Type 3, the type the gray operators set, becomes a gray image; data shorter than
        // width*height is replaced by an all-zero buffer of that size.
        if (colorSpaceType == 3)
        {
          DataBufferByte dataBuffer;
          if (data.length < width * height) {
            dataBuffer = new DataBufferByte(width * height);
          } else {
            dataBuffer = new DataBufferByte(data, data.length);
          }
          rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
          rgbImg.setData(Raster.createInterleavedRaster(dataBuffer, width, height, width, 1, ColorComponents.GRAY_OFFSETS, null));
        }
        else if (colorSpaceType == 2)
        {
          rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
          // CMYK needs exactly four bytes per pixel, so 10x10 needs 400 bytes; any other length
          // leaves the image blank.
          if (width * height << 2 == data.length)
          {
            byte[] rgb = ImageUtil.cmykToRgb(data, true);
            rgbImg.setData(Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), width, height, width * 3, componentCount, ColorComponents.RGB_OFFSETS, null));
          }
        }
        else if (colorSpaceType == 5)
        {
          // Type 5 samples are inverted and spread into gray RGB: 0x00 becomes FF FF FF.
          byte[] rgbData = new byte[data.length * 3];
          for (int i = 0; i < data.length; i++)
          {
            int pos = i * 3;
            byte grey = (byte)~data[i];
            rgbData[pos] = grey;
            rgbData[(pos + 1)] = grey;
            rgbData[(pos + 2)] = grey;
          }
          rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
          rgbImg.setData(Raster.createInterleavedRaster(new DataBufferByte(rgbData, rgbData.length), width, height, width * 3, componentCount, ColorComponents.RGB_OFFSETS, null));
        }
      }
      else if (componentCount == 3)
      {
        boolean decodeIsRgb = false;
        int type = BufferedImage.TYPE_INT_RGB;
        int[] offset = ColorComponents.RGB_OFFSETS;
        if (decodeIsRgb)
        {
          offset = ColorComponents.RGBA_OFFSETS;
          type = BufferedImage.TYPE_INT_ARGB;
        }
        // Three-component data with exactly one byte per pixel is expanded as indices; otherwise
        // the bytes are taken as interleaved RGB.
        if (width * height == data.length)
        {
          byte[] rgbData = ImageUtil.expandIndexed(width, height, bpc, componentCount, decodeTable, data, decodeIsRgb);
          WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgbData, rgbData.length), width, height, width * componentCount, componentCount, offset, null);
          
          rgbImg = new BufferedImage(width, height, type);
          rgbImg.setData(raster);
        }
        else
        {
          WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height, width * componentCount, componentCount, offset, null);
          
          rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
          rgbImg.setData(raster);
        }
      }
      else if (componentCount == 4)
      {
        if (colorSpaceType == 6)
        {
          // Four-component ICC data is converted to RGB through the profile.
          Raster raster = ImageUtil.convertIccRaster(width, height, Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height, width << 2, 4, ColorComponents.RGBA_OFFSETS, null), (ICC_ColorSpace)colorSpace, GraphicsState.getRenderingHints());
          
          rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
          rgbImg.setData(raster);
        }
        else if (colorSpaceType == 7)
        {
          Logger.warn("Found image with 4 components as an indexed image.");
        }
      }
      else if (componentCount == 1)
      {
        DataBufferByte dataBuffer = new DataBufferByte(data, data.length);
        rgbImg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        rgbImg.setData(Raster.createInterleavedRaster(dataBuffer, width, height, width, 1, ColorComponents.GRAY_OFFSETS, null));
      }
    }
    // A mask dictionary is decoded as an inner image and merged in as alpha; a mask that is not a
    // dictionary makes the whole image null.
    if (smaskContainer != null) {
      if ((smaskContainer instanceof PdfDictionary)) {
        try
        {
          PdfDictionary smaskDict = (PdfDictionary)smaskContainer;
          BufferedImage smaskImage = decodeImage(smaskDict, ((PdfNumber)smaskDict.lookup("Width")).intValue(), ((PdfNumber)smaskDict.lookup("Height")).intValue(), smaskDict.getRawData(), true, rgbImg);
          if ((smaskImage != null) && (rgbImg != null)) {
            rgbImg = applyMask(rgbImg, smaskImage);
          } else if (rgbImg == null) {
            rgbImg = smaskImage;
          }
        }
        catch (Exception e)
        {
          Logger.warn("Cannot apply smask image: " + e.getMessage());
        }
      } else {
        Logger.warn("Found Mask/SMask entry which is not a dictionary " + smaskContainer + ". Skip this image as this mask cannot be applied.");
        
        rgbImg = null;
      }
    }
    return rgbImg;
  }
  
  /**
   * Applies a Decode array in place. Pairs of [0 1] or [0 255] change nothing; with one bit and a
   * maximum of 1, only [0 1] counts as the default. 8-bit data with a maximum above 1 in space
   * types 1, 2 or 9 is clamped per component, cycling through the pairs: with [0 200 0 255 0 255]
   * a red byte of 230 becomes 200. Otherwise each bit is mapped through its pair: with [1 0] at
   * one bit, 0 becomes 1 and 1 becomes 0.
   */
  private final void applyDecodeArray(byte[] data, float[] decode, int bpc, int colorSpace)
  {
    int max = 0;
    for (float value : decode) {
      if (max < value) {
        max = (int)value;
      }
    }
    boolean daDefault = true;
    for (int i = 0; i < decode.length; i += 2) {
      if ((decode[i] != 0.0F) || ((decode[(i + 1)] != 1.0F) && (decode[(i + 1)] != 255.0F)))
      {
        daDefault = false;
        break;
      }
    }
    if ((bpc == 1) && (max == 1)) {
      daDefault = (decode[0] == 0.0F) && (decode[1] == 1.0F);
    }
    if (daDefault) {
      return;
    }
    if ((bpc == 8) && (max > 1) && ((colorSpace == 1) || (colorSpace == 2) || (colorSpace == 9)))
    {
      int k = 0;
      for (int i = 0; i < data.length; i++)
      {
        int val = data[i] & 0xFF;
        if (val < decode[k]) {
          val = (int)decode[k];
        } else if (val > decode[(k + 1)]) {
          val = (int)decode[(k + 1)];
        }
        data[i] = ((byte)val);
        k += 2;
        if (decode.length == k) {
          k = 0;
        }
      }
    }
    else
    {
      int upperLimit = bpc << 1;
      int denominator = upperLimit - 1;
      for (int i = 0; i < data.length; i++)
      {
        byte dataByte = data[i];
        int shiftByte = 0;
        int loop = 0;
        int minIndex = 0;
        int maxIndex = 1;
        for (int m = 7; m >= 0; m--)
        {
          int toShift = dataByte >> m & 0x1;
          int val = (int)(decode[minIndex] + toShift * ((decode[maxIndex] - decode[minIndex]) / denominator));
          if (val > upperLimit) {
            val = upperLimit;
          } else if (val < 0) {
            val = 0;
          }
          shiftByte += ((val & 0x1) << m);
          loop += 2;
          if (loop == decode.length)
          {
            loop = 0;
            minIndex = 0;
            maxIndex = 1;
          }
          else
          {
            minIndex += 2;
            maxIndex += 2;
          }
        }
        data[i] = ((byte)shiftByte);
      }
    }
  }
  
  /**
   * Decodes JBIG2 data, with global segments when given, and returns page 0; a mask that is not
   * itself a sub-image is coloured with maskColor. Errors, including OutOfMemoryError, are logged
   * and give null.
   */
  private final BufferedImage decodeJbig2(byte[] data, byte[] globalData, boolean isMask, boolean isSubImage, byte[] maskColor)
  {
    Logger.debug("Create jbig2 encoded image (is mask: " + isSubImage + ")");
    
    BufferedImage img = null;
    try
    {
      Jbig2Decoder dec = new Jbig2Decoder();
      if (globalData != null) {
        dec.setGlobalData(globalData);
      }
      dec.decode(data);
      Jbig2Document doc = dec.getDocument();
      Jbig2Page page = (Jbig2Page)doc.getPage(0);
      if ((isMask) && (!isSubImage)) {
        img = page.toColoredImage(maskColor);
      } else {
        img = page.toImage();
      }
      doc.release();
    }
    catch (Exception|OutOfMemoryError e)
    {
      Logger.logException(e);
    }
    return img;
  }
  
  /**
   * Draws a white box with a gray border and the label JPG2000 at the image size. Images larger
   * than 600x600 get a 10 pixel border and a font size of one hundredth of the larger side, so
   * 1200x900 gives 12.
   */
  private final BufferedImage createJpeg2000Placeholder(byte[] data, int width, int height, boolean hasColorSpace)
  {
    if (!hasColorSpace) {
      return null;
    }
    BufferedImage bitmap = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = bitmap.createGraphics();
    
    int borderSize = 1;
    float fontSize = 10.0F;
    if ((width > 600) && (height > 600))
    {
      borderSize = 10;
      fontSize = Math.max(width, height) / 100;
    }
    g.setColor(Color.gray);
    g.fillRect(0, 0, width, height);
    g.setColor(Color.white);
    g.fillRect(borderSize, borderSize, width - 2 * borderSize, height - 2 * borderSize);
    
    g.setColor(Color.gray);
    g.setFont(g.getFont().deriveFont(fontSize));
    String jpg2000 = "JPG2000";
    int textWidth = g.getFontMetrics().stringWidth(jpg2000);
    g.drawString(jpg2000, width / 2 - textWidth / 2, height / 2);
    
    return bitmap;
  }
  
  /**
   * Decodes DCT data. One leading CR or LF byte is dropped, and a standard header is put in front
   * when the data does not start with one. A Decode array starting with 1 marks CMYK as inverted.
   * If reading fails, the raster is read directly, as PYCC after an IllegalArgumentException and
   * as sRGB otherwise. An 8-bit gray result in a type 5 space is inverted, and any other error
   * gives null.
   */
  private final BufferedImage decodeJpeg(byte[] data, ColorSpace colorSpace, int colorSpaceType, PdfDictionary imageDict)
  {
    Logger.debug("Create jpg encoded image with colorspace " + colorSpace);
    
    BufferedImage rgbImg;
    try
    {
      if (data != null)
      {
        if ((data[0] == 10) || (data[0] == 13))
        {
          Logger.warn("DCT encoded image data starts with whitespace.");
          
          byte[] corrected = new byte[data.length - 1];
          System.arraycopy(data, 1, corrected, 0, corrected.length);
          data = corrected;
        }
        if (!ByteSearch.startsWith(data, ColorComponents.JPEG_HEADER))
        {
          Logger.warn("DCT encoded image data does not start with a valid jpeg/jfif header.");
          
          byte[] corrected = new byte[data.length + ColorComponents.JPEG_HEADER.length];
          System.arraycopy(ColorComponents.JPEG_HEADER, 0, corrected, 0, ColorComponents.JPEG_HEADER.length);
          System.arraycopy(data, 0, corrected, ColorComponents.JPEG_HEADER.length, data.length);
          data = corrected;
        }
      }
      JpegDecoder decoder = new JpegDecoder();
      PdfArray decode = imageDict.getAs("Decode", PdfArray.class);
      decoder.invertedCmyk = (decode != null) && (decode.size() > 0) && (decode.toFloatArray()[0] == 1.0F);
      try
      {
        rgbImg = decoder.read(new ByteArrayInputStream(data));
      }
      catch (Exception e)
      {
        if (!"Unsupported Image Type".equals(e.getMessage())) {
          Logger.logException(e);
        }
        Logger.warn("Decoding jpeg image using imageio failed: " + e.getMessage() + ". Will try reading as raster.");
        if ((e instanceof IllegalArgumentException)) {
          decoder.readRaster(data, ColorSpace.CS_PYCC);
        } else {
          decoder.readRaster(data, ColorSpace.CS_sRGB);
        }
        rgbImg = decoder.getImage();
      }
      if (rgbImg != null)
      {
        ColorModel colormodel = rgbImg.getColorModel();
        int componentCount = colormodel.getNumComponents();
        ColorSpace jpegCs = colormodel.getColorSpace();
        if ((componentCount == 1) && (colormodel.getPixelSize() == 8) && (jpegCs.getType() == ColorSpace.TYPE_GRAY) && (colorSpaceType == 5))
        {
          imageDict.lookup("ColorSpace");
          Logger.info("Inverting jpg image data with pdf color space '" + ColorSpaceInfo.nameOf(colorSpaceType) + "'.");
          
          rgbImg = (BufferedImage)ImageInverter.invert(rgbImg);
        }
      }
    }
    catch (Exception e)
    {
      rgbImg = null;
      Logger.logException(e);
    }
    return rgbImg;
  }
  
  /**
   * Builds an ARGB image at the mask size: colour comes from the image and alpha from the mask,
   * sampled with factor equal to the larger size ratio. Example: an image of 200x100 with a mask
   * of 100x50 gives factor 2, so mask pixel (10,5) takes image pixel (20,10). Pixels where the
   * mask is 0 stay fully transparent.
   */
  private final BufferedImage applyMask(BufferedImage image, BufferedImage smask)
  {
    Logger.debug("Create masked image masking");
    
    int width = image.getWidth();
    int height = image.getHeight();
    int colorDepth = image.getColorModel().getPixelSize();
    
    int swidth = smask.getWidth();
    int sheight = smask.getHeight();
    float factor = 1.0F;
    if ((width != swidth) || (height != sheight)) {
      factor = Math.max((float)width / swidth, (float)height / sheight);
    }
    boolean bilevelSmask = smask.getColorModel().getPixelSize() == 1;
    boolean invert = false;
    // An indexed mask whose transparent pixel index is above 0 has its alpha inverted.
    if ((smask.getColorModel() instanceof IndexColorModel)) {
      invert = ((IndexColorModel)smask.getColorModel()).getTransparentPixel() > 0;
    }
    Raster raster = smask.getRaster();
    byte[] maskData;
    if (raster.getTransferType() == DataBuffer.TYPE_BYTE)
    {
      maskData = ((DataBufferByte)raster.getDataBuffer()).getData();
    }
    else if (raster.getTransferType() == DataBuffer.TYPE_INT)
    {
      maskData = ImageUtil.toByteArray(((DataBufferInt)raster.getDataBuffer()).getData(), raster.getNumBands());
    }
    else
    {
      Logger.warn("Unsupported datatype of mask image data in pdf renderer. datatype=" + raster.getTransferType());
      
      return image;
    }
    BufferedImage alphaImg = new BufferedImage(swidth, sheight, BufferedImage.TYPE_INT_ARGB);
    
    int wid = swidth;
    // Bilevel rows are padded to whole bytes: 13 pixels take 2 bytes.
    if (bilevelSmask)
    {
      if ((wid & 0x7) != 0) {
        wid += 8;
      }
      wid /= 8;
    }
    int[] bitmask = { 128, 64, 32, 16, 8, 4, 2, 1 };
    
    int rowOffset = 0;
    raster = image.getRaster();
    WritableRaster alphaRaster = alphaImg.getRaster();
    int[] rgb = new int[3];
    int[] rgba = new int[4];
    for (int y = 0; y < sheight; y++)
    {
      int yw = (int)(y * factor);
      for (int x = 0; x < swidth; x++)
      {
        int xw = (int)(x * factor);
        
        int index = x;
        if (bilevelSmask) {
          index = x / 8;
        }
        byte maskByte = maskData[(rowOffset + index)];
        
        int val;
        if (bilevelSmask)
        {
          boolean bit = (maskByte & bitmask[(x % 8)]) != 0;
          // In a bilevel mask a set bit means transparent and a clear bit means opaque.
          val = bit ? 0 : 255;
        }
        else
        {
          val = maskByte & 0xFF;
        }
        if (invert) {
          val = 255 - val;
        }
        if ((val != 0) && (xw < width) && (yw < height))
        {
          raster.getPixel(xw, yw, rgb);
          // One-bit images give pure black or white.
          if (colorDepth == 1)
          {
            int bit = rgb[0] == 0 ? 0 : 255;
            rgb[0] = bit;
            rgb[1] = bit;
            rgb[2] = bit;
          }
          System.arraycopy(rgb, 0, rgba, 0, 3);
          
          rgba[3] = val;
          alphaRaster.setPixel(x, y, rgba);
        }
      }
      rowOffset += wid;
    }
    image.flush();
    smask.flush();
    alphaImg.flush();
    
    return alphaImg;
  }
  
  /**
   * Runs a form XObject's content. The form Matrix is premultiplied into the CTM, and the XObject,
   * colour space, shading and pattern tables are swapped for fresh ones filled from the form's
   * Resources with -3, so names stay plain. Afterwards the matrix and tables are popped back.
   * Fonts are not swapped, so the form's fonts stay in the shared tables. A Matrix that is not an
   * array raises ParseException.
   */
  private final void drawFormXObject(PdfDictionary formDict)
    throws ParseException
  {
    boolean identityMatrix = true;
    float[] matrix;
    PdfObject formMatrixObj;
    if ((formMatrixObj = formDict.lookup("Matrix")) != null)
    {
      if ((formMatrixObj instanceof PdfArray))
      {
        PdfArray array = (PdfArray)formMatrixObj;
        matrix = array.toFloatArray();
        identityMatrix = Arrays.equals(matrix, this.IDENTITY_MATRIX);
      }
      else
      {
        throw new ParseException("type of form matrix isn't supported yet: " + formMatrixObj.getClass().getName(), 0);
      }
    }
    else {
      matrix = this.IDENTITY_MATRIX;
    }
    Matrix oldGsMatrix = this.graphicsState.getMatrix();
    
    this.matrixStack.push(oldGsMatrix);
    if ((formMatrixObj != null) && (!identityMatrix))
    {
      float[][] formMatrix = { { matrix[0], matrix[1], 0.0F }, { matrix[2], matrix[3], 0.0F }, { matrix[4], matrix[5], 1.0F } };
      
      float[][] oldGsMatrixData = { { (float)oldGsMatrix.values[0][0], (float)oldGsMatrix.values[0][1], (float)oldGsMatrix.values[0][2] }, { (float)oldGsMatrix.values[1][0], (float)oldGsMatrix.values[1][1], (float)oldGsMatrix.values[1][2] }, { (float)oldGsMatrix.values[2][0], (float)oldGsMatrix.values[2][1], (float)oldGsMatrix.values[2][2] } };
      float[][] finalMatrix = Matrix.multiplyFloat(formMatrix, oldGsMatrixData);
      this.graphicsState.setMatrix(new Matrix(finalMatrix));
    }
    this.xObjectStack.push(this.xObjects);
    this.colorSpaceStack.push(this.colorSpaces);
    this.shadingStack.push(this.shadings);
    this.patternStack.push(this.patterns);
    
    this.xObjects = new Hashtable();
    this.colorSpaces = new Hashtable();
    this.shadings = new Hashtable();
    this.patterns = new Hashtable();
    
    PdfObject resDict = formDict.lookup("Resources");
    if ((resDict instanceof PdfDictionary)) {
      processResourceDict((PdfDictionary)resDict, -3);
    }
    byte[] buffer = formDict.getDecodedData();
    List<ContentOperator> formOperators = ContentParser.parse(buffer);
    executeOperators(formOperators);
    this.graphicsState.setMatrix(this.matrixStack.pop());
    this.xObjects = this.xObjectStack.pop();
    this.colorSpaces = this.colorSpaceStack.pop();
    this.shadings = this.shadingStack.pop();
    this.patterns = this.patternStack.pop();
  }
  
  /**
   * Draws an image into the unit square mapped by the CTM. The default transform divides the CTM
   * scale by the pixel size, and the scaleRect path flips it vertically because image rows run
   * top-down while PDF y runs up. Example: CTM [200 0 0 100 50 60] with a 400x200 image gives
   * scale 0.5, y scale -0.5 and an origin at (50,160), covering x 50 to 250 and y 60 to 160.
   */
  private final void drawImage(BufferedImage image, PdfDictionary imageDict, boolean isBilevel)
  {
    if (image == null) {
      return;
    }
    int width = image.getWidth();
    int height = image.getHeight();
    
    AffineTransform transf = null;
    AffineTransform oldTransf = this.graphics.getTransform();
    
    double[][] matrix = this.graphicsState.getMatrix().values;
    boolean scaleRect = false;
    // When both diagonal entries are negative, [1][0] lies between -2 and 0 and [0][1] between 0
    // and 10, the two off-diagonal entries are set to 0 before the transform is built.
    if ((matrix[0][0] < 0.0D) && (matrix[1][1] < 0.0D) && (matrix[1][0] > -2.0D) && (matrix[1][0] < 0.0D) && (matrix[0][1] > 0.0D) && (matrix[0][1] < 10.0D))
    {
      matrix[0][1] = 0.0D;
      matrix[1][0] = 0.0D;
    }
    float transX = 0.0F;
    float transY = 0.0F;
    // Rotated placements: each branch builds a transform from the CTM divided by the image size,
    // plus a separate translation in transX and transY.
    if ((matrix[0][1] < 0.0D) && (matrix[1][0] > 0.0D) && 
      (matrix[0][0] * matrix[1][1] == 0.0D))
    {
      transf = new AffineTransform(matrix[0][0] / width, matrix[0][1] / width, -matrix[1][0] / height, matrix[1][1] / height, matrix[2][0] + matrix[1][0], matrix[2][1]);
    }
    else if ((matrix[0][1] < 0.0D) || (matrix[1][0] < 0.0D))
    {
      double[][] temp = { { 1.0F / width, 0.0D, 0.0D }, { 0.0D, -1.0F / height, 0.0D }, { 0.0D, 1.0F / height, 1.0D } };
      
      double[][] oldMatrix = { { matrix[0][0], matrix[0][1], 0.0D }, { matrix[1][0], matrix[1][1], 0.0D }, { 0.0D, 0.0D, 1.0D } };
      
      temp = Matrix.multiply(temp, oldMatrix);
      transf = new AffineTransform(temp[0][0], temp[0][1], temp[1][0], temp[1][1], temp[2][0], temp[2][1]);
      transX = (float)(matrix[2][0] - image.getHeight() * temp[1][0]);
      transY = (float)matrix[2][1];
      
      boolean flipped = (matrix[0][0] < 0.0D) && (matrix[1][0] < 0.0D) && (matrix[0][1] > 0.0D) && (matrix[1][1] < 0.0D);
      if ((!flipped) && (matrix[1][1] != 0.0D)) {
        transY = (float)(transY + matrix[1][1]);
      }
    }
    else if ((matrix[0][0] * matrix[0][1] == 0.0D) && (matrix[1][1] * matrix[1][0] == 0.0D) && (matrix[0][1] > 0.0D) && (matrix[1][0] > 0.0D))
    {
      double[][] temp = { { -1.0F / width, 0.0D, 0.0D }, { 0.0D, 1.0F / height, 0.0D }, { 1.0F / width, 0.0D, 1.0D } };
      
      double[][] oldMatrix = { { matrix[0][0], matrix[0][1], 0.0D }, { matrix[1][0], matrix[1][1], 0.0D }, { 0.0D, 0.0D, 1.0D } };
      
      temp = Matrix.multiply(temp, oldMatrix);
      transf = new AffineTransform(temp[0][0], temp[1][0], temp[0][1], temp[1][1], temp[2][0], temp[2][1]);
      transX = (float)(matrix[2][0] - image.getHeight() * temp[0][1]);
      transY = (float)matrix[2][1];
    }
    else if (matrix[1][1] != 0.0D)
    {
      scaleRect = true;
    }
    if (transf == null) {
      transf = new AffineTransform(matrix[0][0] / width, matrix[0][1] / width, matrix[1][0] / height, matrix[1][1] / height, matrix[2][0], matrix[2][1]);
    }
    if (scaleRect)
    {
      double[] m = new double[6];
      transf.getMatrix(m);
      transX = (float)(m[4] + m[1] * width);
      transY = (float)(m[5] + height * m[3]);
      
      if ((m[0] > 0.0D) && (m[1] > 0.0D) && (m[2] > 0.0D) && (m[3] < 0.0D)) {
        m[2] = (-m[2]);
      }
      m[3] = (-m[3]);
      m[4] = 0.0D;
      m[5] = 0.0D;
      transf = new AffineTransform(m);
    }
    boolean isImageMask = false;
    boolean blackIsOne = true;
    boolean isCCITTFaxDecode = false;
    try
    {
      if (imageDict != null)
      {
        PdfBoolean imageMaskObj = (PdfBoolean)imageDict.lookup("ImageMask");
        isImageMask = (imageMaskObj != null) && (imageMaskObj.value);
        if (imageDict.contains("DecodeParms"))
        {
          PdfObject obj = imageDict.lookup("DecodeParms");
          if ((obj instanceof PdfDictionary))
          {
            PdfBoolean blackIs1Obj = (PdfBoolean)((PdfDictionary)obj).lookup("BlackIs1");
            if (blackIs1Obj != null) {
              blackIsOne = blackIs1Obj.booleanValue();
            }
          }
        }
        String filter = String.valueOf(imageDict.get("Filter"));
        isCCITTFaxDecode = (filter.equals("CCITTFaxDecode")) || (filter.equals("JBIG2Decode"));
      }
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }
    Composite oldComposite = this.graphics.getComposite();
    try
    {
      if ((isImageMask) && (isCCITTFaxDecode)) {
        if (blackIsOne) {
          this.graphics.setXORMode(Color.white);
        } else {
          this.graphics.setXORMode(Color.black);
        }
      }
      float CONVOLVE_FACTOR = 9.0F;
      this.graphics.translate(transX, transY);
      if (!this.hideContent)
      {
        // bilevel images are smoothed with a 3x3 box blur when zoomed out
        if (isBilevel)
        {
          float[] weights = new float[9];
          weights[0] = (1.0F / CONVOLVE_FACTOR);
          weights[1] = (1.0F / CONVOLVE_FACTOR);
          weights[2] = (1.0F / CONVOLVE_FACTOR);
          weights[3] = (1.0F / CONVOLVE_FACTOR);
          weights[4] = (1.0F / CONVOLVE_FACTOR);
          weights[5] = (1.0F / CONVOLVE_FACTOR);
          weights[6] = (1.0F / CONVOLVE_FACTOR);
          weights[7] = (1.0F / CONVOLVE_FACTOR);
          weights[8] = (1.0F / CONVOLVE_FACTOR);
          Kernel kernel = new Kernel(3, 3, weights);
          ConvolveOp convolveOp = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
          // Below zoom 1.4 the blur runs once, and below 0.8 twice; quality rendering hints are
          // then set and left on the Graphics2D.
          if (this.zoom < 1.4D)
          {
            BufferedImage output = convolveOp.filter(image, null);
            if (this.zoom < 0.8D)
            {
              output = convolveOp.filter(output, null);
              image = output;
            }
            else
            {
              image = output;
            }
            this.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            this.graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            this.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          }
        }
        this.graphics.drawImage(image, transf, null);
      }
    }
    catch (Exception e)
    {
      Logger.logFailure(e, "error while processing image");
    }
    this.graphics.setTransform(oldTransf);
    this.graphics.setComposite(oldComposite);
  }
  
  /**
   * Paints a shape already mapped to the page. Mode 0 fills, 1 strokes and 2 fills then strokes,
   * using the paint, stroke and alpha from the graphics state; the previous paint and composite
   * are restored. With a pattern fill space, a shading pattern fills the shape instead, and any
   * other pattern is run as a form XObject.
   */
  private final void paintPath(Shape shape, int mode)
    throws ParseException
  {
    Composite oldComposite = this.graphics.getComposite();
    Paint oldPaint = this.graphics.getPaint();
    if (this.graphicsState.getFillColorSpace().getType() == 11)
    {
      String name = this.graphicsState.getFillPatternName();
      if (name == null)
      {
        Logger.warn("No non stroking pattern name was set.");
        return;
      }
      // A missing pattern name or pattern dictionary is logged and nothing is drawn.
      PdfDictionary pattern = this.patterns.get(name);
      if (pattern == null)
      {
        Logger.warn("No non stroking pattern dict was found for pattern name " + name);
        return;
      }
      PdfDictionary shading = pattern.getAs("Shading", PdfDictionary.class);
      if (shading != null)
      {
        // a shading pattern paints the shading, mapped into the page by the pattern's matrix
        PdfArray matrix = pattern.getAs("Matrix", PdfArray.class);
        float[] m = matrix != null ? matrix.toFloatArray() : this.IDENTITY_MATRIX;
        // The pattern's own Matrix, or identity, is passed to the paint instead of the CTM.
        this.graphics.setPaint(new ShadingPattern(name, shading, this.doc).getPaint(new Matrix(new float[][] { { m[0], m[1], 0.0F }, { m[2], m[3], 0.0F }, { m[4], m[5], 1.0F } })));
        if (!this.hideContent) {
          this.graphics.fill(shape);
        }
        this.graphics.setPaint(oldPaint);
        return;
      }
      PdfDictionary resources = (PdfDictionary)pattern.lookup("Resources");
      if (resources == null)
      {
        Logger.warn("Resources of pattern /" + name + " is null.");
        return;
      }
      // The pattern's XObjects are registered under plain names before it runs.
      PdfDictionary xobjDict = (PdfDictionary)resources.lookup("XObject");
      if (xobjDict != null) {
        registerXObjects(xobjDict, -2);
      }
      drawFormXObject(pattern);
      return;
    }
    if ((mode == 0) || (mode == 2))
    {
      Paint p = this.graphicsState.getFillPaint();
      this.graphics.setPaint(p);
      float alpha = this.graphicsState.getFillAlpha();
      if (alpha != 1.0F) {
        this.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      }
      if (!this.hideContent) {
        this.graphics.fill(shape);
      }
    }
    if ((mode == 1) || (mode == 2))
    {
      Stroke oldstroke = this.graphics.getStroke();
      Stroke s = this.graphicsState.getStroke();
      Paint p = this.graphicsState.getStrokePaint();
      this.graphics.setStroke(s);
      this.graphics.setPaint(p);
      // A zero line width is drawn as width 1, keeping the cap, join, miter limit and dash.
      if (((s instanceof BasicStroke)) && (((BasicStroke)s).getLineWidth() == 0.0F))
      {
        int endCap = ((BasicStroke)s).getEndCap();
        int lineJoin = ((BasicStroke)s).getLineJoin();
        float miterLimit = ((BasicStroke)s).getMiterLimit();
        float[] dashArray = ((BasicStroke)s).getDashArray();
        float dashPhase = ((BasicStroke)s).getDashPhase();
        
        s = new BasicStroke(1.0F, endCap, lineJoin, miterLimit, dashArray, dashPhase);
        this.graphics.setStroke(s);
      }
      float alpha = this.graphicsState.getStrokeAlpha();
      if (alpha != 1.0F) {
        this.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      }
      if (!this.hideContent) {
        this.graphics.draw(shape);
      }
      this.graphics.setStroke(oldstroke);
    }
    this.graphics.setComposite(oldComposite);
    this.graphics.setPaint(oldPaint);
  }
  
  /**
   * Ignores an unchanged or non-positive zoom; otherwise it recomputes the layout and forces
   * buffers to be rebuilt on the next paint.
   */
  public void setZoom(float zoom)
  {
    if ((zoom == this.zoom) || (zoom <= 0.0F)) {
      return;
    }
    this.zoom = zoom;
    
    this.layoutDone = false;
    updateLayout(this.currentPage, this.zoom, false);
  }
  
  public float getZoom()
  {
    return this.zoom;
  }
  
  public void setKeepImageCache(boolean keep)
  {
    this.keepImageCache = keep;
  }
  
  /**
   * Turning two-page mode on turns continuous mode off; painting is triggered at once through
   * getGraphics.
   */
  public void setTwoPage(boolean twoPage)
  {
    if (this.twoPage == twoPage) {
      return;
    }
    this.twoPage = twoPage;
    if (this.twoPage) {
      this.continuous = false;
    }
    this.layoutDone = false;
    paintComponent(getGraphics());
  }
  
  /**
   * Continuous mode turns two-page mode off, starts or stops the cache thread, recomputes the
   * layout and repaints.
   */
  public void setContinuous(boolean continuous)
  {
    if (this.continuous == continuous) {
      return;
    }
    this.continuous = continuous;
    if (this.continuous) {
      this.twoPage = false;
    }
    updateCacheThread();
    this.layoutDone = false;
    updateLayout(this.currentPage, this.zoom, false);
    paintComponent(getGraphics());
  }
  
  /**
   * Registers the collector that receives the text of the page (0 is the first) while it renders.
   */
  public void setTextCollector(int pageNumber, TextCollector collector)
  {
    this.pageListeners.put(Integer.valueOf(pageNumber), collector);
  }
  
  public void setRenderAnnotations(boolean renderAnnotations)
  {
    this.renderAnnotations = renderAnnotations;
  }
  
  /**
   * Switches page and paints at once; an index outside the document throws
   * IndexOutOfBoundsException.
   */
  public void setPage(int pageNumber)
  {
    setCurrentPage(pageNumber, true);
  }
  
  /**
   * Checks the index, and in continuous mode scrolls the enclosing scroll pane to the page. On a
   * real change it releases the old page's resources, clears the image cache unless it is kept,
   * and clears the fonts by name. Scroll example: pages 800 high at zoom 1, page 2 gives 1600 + 2
   * * 20 = 1640.
   */
  private final void setCurrentPage(int pageNumber, boolean paint)
  {
    if (this.doc == null) {
      return;
    }
    int numberOfPages = this.doc.getPageCount();
    if ((pageNumber < 0) || (pageNumber >= numberOfPages)) {
      throw new IndexOutOfBoundsException("page index " + pageNumber + " is not betweeen 0 and " + (numberOfPages - 1));
    }
    if ((this.continuous) && (numberOfPages > 1))
    {
      Container p = getParent();
      if ((p != null) && ((p instanceof JViewport)))
      {
        Container jp = p.getParent();
        if ((jp instanceof JScrollPane))
        {
          JScrollBar scroll = ((JScrollPane)jp).getVerticalScrollBar();
          int offset = 0;
          for (int i = 0; i < pageNumber; i++) {
            offset += (int)(this.doc.getPage(i).getDisplayHeight() * this.zoom);
          }
          scroll.setValue((int)(offset + pageNumber * (pageGap * this.zoom)));
        }
      }
    }
    // The scroll above runs even for the current page; only the rest is skipped.
    if (pageNumber == this.currentPage) {
      return;
    }
    PdfPage oldPage = getPage(this.currentPage);
    if (oldPage != null) {
      oldPage.releaseResources();
    }
    this.currentPage = pageNumber;
    if (!this.keepImageCache) {
      clearImageCache();
    }
    this.fontsByName.clear();
    
    this.layoutDone = false;
    if (paint) {
      paintComponent(getGraphics());
    }
  }
  
  /**
   * Releases a document it owned, takes the new one as not owned, resets all state and lays out
   * page 0 at zoom 1.
   */
  public void setDocument(PdfDocument doc)
  {
    if (this.ownsDoc) {
      this.doc.release(true);
    }
    this.ownsDoc = false;
    this.doc = doc;
    this.currentPage = 0;
    reset();
    updateLayout(0, 1.0F, true);
  }
  
  public int getCurrentPage()
  {
    return this.currentPage;
  }
  
  public PdfDocument getDocument()
  {
    return this.doc;
  }
  
  public PdfPage getPage(int pageNumber)
  {
    return null == this.doc ? null : this.doc.getPage(pageNumber);
  }
  
  /**
   * Rotation of the current page, or 0 without a document or page.
   */
  private final int getRotation()
  {
    if (this.doc == null) {
      return 0;
    }
    PdfPage page = getPage(Math.max(this.currentPage, 0));
    if (page == null) {
      return 0;
    }
    return page.getRotation();
  }
  
  /**
   * Frees the caches, buffers and fonts, clears each collector before dropping them, and releases
   * the document if this renderer owns it.
   */
  public void dispose()
  {
    clearImageCache();
    releaseBuffers();
    clearContentCache();
    this.fontsByName.clear();
    this.fontsByRef.clear();
    if (this.pageListeners != null)
    {
      for (TextCollector tc : this.pageListeners.values()) {
        tc.clear();
      }
      this.pageListeners.clear();
    }
    if (this.contentListener != null)
    {
      this.contentListener.clear();
      this.contentListener = null;
    }
    if (this.ownsDoc) {
      this.doc.release(true);
    }
  }
  
  /**
   * Drops the volatile buffer and the page images; the cache thread stops with them, since
   * trimming pageImages is its only work.
   */
  private final void releaseBuffers()
  {
    if (this.volatileBuffer != null)
    {
      this.volatileBuffer.flush();
      this.volatileBuffer = null;
    }
    if (this.pageImages != null)
    {
      if (this.cacheThread != null)
      {
        this.cacheThread.requestStop();
        this.cacheThread = null;
      }
      for (int i = 0; i < this.pageImages.length; i++) {
        if (this.pageImages[i] != null)
        {
          this.pageImages[i].flush();
          this.pageImages[i] = null;
        }
      }
      this.pageImages = null;
    }
  }
  
  /**
   * Flushes and forgets cached images, their flags and the failed keys, and resets the size
   * accounting.
   */
  private final void clearImageCache()
  {
    for (BufferedImage img : this.imageCache.values()) {
      img.flush();
    }
    this.imageCache.clear();
    this.imageCacheFlags.clear();
    this.failedImages.clear();
    this.cacheSize = 0;
    this.cacheFull = false;
  }
  
  /**
   * Low-priority loop that, once a second while continuous mode and page caching stay on, flushes
   * page images more than a step away from the current page. Example: zoom 0.5 gives a step of 16,
   * so at page 20, pages 0 to 3 and from 36 on are dropped. The step is capped at 50.
   */
  private class CacheCleanThread
    extends Thread
  {
    /**
     * Written by requestStop from other threads, hence volatile.
     */
    private volatile boolean running;
    private boolean started;
    
    public CacheCleanThread()
    {
      setName("PDFRenderer-CacheCleanThread");
    }
    
    /**
     * Starts only once; a second call does nothing.
     */
    @Override
    public synchronized void start()
    {
      if (this.started) {
        return;
      }
      this.running = true;
      this.started = true;
      super.start();
    }
    
    public void requestStop()
    {
      this.running = false;
    }
    
    public boolean isRunning()
    {
      return this.running;
    }
    
    @Override
    public void run()
    {
      while (this.running)
      {
        if ((PdfRenderer.this.continuous) && (PdfRenderer.this.cachePages))
        {
          int numberOfPages = PdfRenderer.this.getNumberOfPages();
          BufferedImage[] pageImages = PdfRenderer.this.pageImages;
          if ((pageImages != null) && (numberOfPages == pageImages.length))
          {
            // keep only the rendered pages near the current page
            int step = Math.min((int)(8.0F / PdfRenderer.this.zoom), 50);
            
            int lowerThreshold = 0;
            int lowerBound = PdfRenderer.this.currentPage - step;
            
            int upperBound = PdfRenderer.this.currentPage + step;int upperThreshold = numberOfPages;
            for (int i = lowerThreshold; i < lowerBound; i++) {
              BufferedImage image = pageImages[i];
              if (image != null)
              {
                image.flush();
                pageImages[i] = null;
              }
            }
            for (int i = upperBound; i < upperThreshold; i++) {
              BufferedImage image = pageImages[i];
              if (image != null)
              {
                image.flush();
                pageImages[i] = null;
              }
            }
          }
          try
          {
            Thread.sleep(1000L);
          }
          catch (InterruptedException e) {}
        }
        // The loop also ends by itself when either mode is turned off.
        this.running = ((this.running) && (PdfRenderer.this.continuous) && (PdfRenderer.this.cachePages));
      }
      this.running = false;
      this.started = true;
    }
  }
  
  /**
   * Paints directly on the Swing event thread and otherwise posts the paint there. An
   * OutOfMemoryError sets paintFailed, then revalidates, repaints the parent and shows a message;
   * later paints only draw the background.
   */
  @Override
  protected void paintComponent(Graphics graphics)
  {
    if (this.paintFailed)
    {
      super.paintComponent(graphics);
    }
    else if (SwingUtilities.isEventDispatchThread()) {
      try
      {
        paintPage(graphics);
      }
      catch (OutOfMemoryError e)
      {
        if (Logger.getInstance().getLevel() >= Logger.DEBUG) {
          Logger.logException(e);
        }
        this.paintFailed = true;
        
        SwingUtilities.invokeLater(new Thread(new Runnable()
        {
          public void run()
          {
            PdfRenderer.this.validate();
            PdfRenderer.this.getParent().repaint();
            JOptionPane.showMessageDialog(PdfRenderer.this.getParent(), LabelResources.getString(10600028));
          }
        }));
      }
    } else {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          try
          {
            PdfRenderer.this.paintPage(graphics);
          }
          catch (OutOfMemoryError e)
          {
            if (Logger.getInstance().getLevel() >= Logger.DEBUG) {
              Logger.logException(e);
            }
            PdfRenderer.this.paintFailed = true;
            
            SwingUtilities.invokeLater(new Thread(new Runnable()
            {
              public void run()
              {
                PdfRenderer.this.validate();
                PdfRenderer.this.getParent().repaint();
                JOptionPane.showMessageDialog(PdfRenderer.this.getParent(), LabelResources.getString(10600028));
              }
            }));
          }
        }
      });
    }
  }
  
  /**
   * Renders into the volatile buffer, repeating while its contents are lost. In two-page mode the
   * current page and the next are drawn side by side, each followed by a gap in the background
   * colour, with currentPage set to each in turn; a missing second page is filled with the
   * background.
   */
  private final void renderBuffer(int width, int height)
  {
    do
    {
      // An incompatible buffer is recreated before drawing.
      if (this.volatileBuffer.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE) {
        this.volatileBuffer = createVolatileImage(width, height);
      }
      Graphics2D g2 = this.volatileBuffer.createGraphics();
      g2.setColor(Color.white);
      g2.fillRect(0, 0, width, height);
      try
      {
        if ((this.twoPage) && (this.doc.getPageCount() > 1))
        {
          boolean clearPage = true;
          int firstPage = this.currentPage;float px = 0.0F;float py = 0.0F;
          for (int i = this.currentPage; i < firstPage + 2; i++)
          {
            this.currentPage = i;
            
            PdfPage page = null;
            if ((i > -1) && (i < getNumberOfPages())) {
              page = getPage(i);
            }
            if (page != null)
            {
              px = page.getDisplayWidth();
              py = page.getDisplayHeight();
              renderPage(g2, page, i, false, clearPage, false);
              g2.translate(px, 0.0D);
              g2.setColor(getBackground());
              g2.fillRect(0, 0, pageGap, (int)py);
              g2.translate(pageGap, 0);
            }
            else
            {
              g2.setColor(getBackground());
              g2.fillRect(0, 0, (int)px, (int)py);
            }
            clearPage = false;
          }
          this.currentPage = firstPage;
        }
        else
        {
          PdfPage page = getPage(this.currentPage);
          renderPage(g2, page, this.currentPage, false, true, false);
        }
      }
      catch (ParseException e)
      {
        Logger.error(e.getMessage());
      }
      g2.dispose();
    } while (this.volatileBuffer.contentsLost());
  }
  
  /**
   * Continuous mode renders each visible page into its own cached image, draws it at its vertical
   * offset, then updates currentPage from the middle of the view. Other layouts below 5000 by 6000
   * pixels go through the volatile buffer; larger ones render straight onto the component
   * graphics. Child components are updated last.
   */
  protected void paintPage(Graphics graphics)
  {
    if (graphics == null)
    {
      Logger.warn("PDFRenderer.renderInThread was called with null graphics.");
      return;
    }
    if (this.doc == null)
    {
      Logger.warn("PDFRenderer.renderInThread was called with null PDF-doc.");
      return;
    }
    // After a layout change the buffers are dropped and the parent is revalidated once.
    if (!this.layoutDone)
    {
      releaseBuffers();
      
      getParent().validate();
      this.layoutDone = true;
    }
    super.paintComponent(graphics);
    graphics.setColor(getBackground());
    if (this.doc == null) {
      return;
    }
    int numberOfPages = getNumberOfPages();
    if ((this.continuous) && (numberOfPages > 1))
    {
      if (this.pageImages == null) {
        this.pageImages = new BufferedImage[numberOfPages];
      }
      updateCacheThread();
      
      Container p = getParent();
      
      // The visible range runs from scrollTop to scrollTop plus the viewport height.
      int parentHeight = (int)p.getBounds().getHeight();
      
      int scrollTop = 0;
      if ((p instanceof JViewport))
      {
        Container jp = p.getParent();
        if ((jp instanceof JScrollPane)) {
          scrollTop = ((JScrollPane)jp).getVerticalScrollBar().getValue();
        }
      }
      int pageOffset = 0;int pageBottom = 0;
      int bottom = scrollTop + parentHeight;
      int idx = 0;
      for (int i = 0; i < numberOfPages; i++)
      {
        PdfPage page = this.doc.getPage(i);
        // A page is drawn when it contains scrollTop, lies fully inside the view, or contains the
        // bottom of the view. Example: pages 800 high, gap 20, scrollTop 700, viewport 600. Page 0
        // (0 to 800) contains 700 and page 1 (820 to 1620) contains the bottom at 1300; page 2 is
        // not drawn.
        boolean visible = false;
        int imgHeight = (int)(page.getDisplayHeight() * this.zoom);
        int imgWidth = (int)(page.getDisplayWidth() * this.zoom);
        int viewMiddle = scrollTop + parentHeight / 2;
        // idx becomes the last page whose preceding page ends above the view middle; in the
        // example, the middle at 1000 is past 800, so page 1.
        if (viewMiddle > pageBottom) {
          idx = i;
        }
        pageBottom = pageOffset + imgHeight;
        if ((pageOffset <= scrollTop) && (scrollTop < pageBottom)) {
          visible = true;
        } else if ((scrollTop < pageOffset) && (bottom >= pageBottom)) {
          visible = true;
        } else if ((pageOffset < bottom) && (bottom < pageBottom)) {
          visible = true;
        }
        if (visible)
        {
          if (this.pageImages[i] == null)
          {
            this.pageImages[i] = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = this.pageImages[i].createGraphics();
            g2.setColor(Color.white);
            g2.fillRect(0, 0, imgWidth, imgHeight);
            try
            {
              // currentPage is set while rendering because helpers read it.
              this.currentPage = i;
              renderPage(g2, page, i, false, true, false);
            }
            catch (Exception e)
            {
              Logger.warn("couldn't render pdf page " + i);
            }
            g2.dispose();
          }
          if (this.pageImages[i] != null) {
            graphics.drawImage(this.pageImages[i], 0, pageOffset, this);
          }
          graphics.setColor(getBackground());
          graphics.fillRect(0, pageBottom, imgWidth, (int)(pageGap * this.zoom));
        }
        // Stops once a page covers the whole view.
        if ((pageOffset <= scrollTop) && (bottom < pageBottom)) {
          break;
        }
        pageOffset += imgHeight + (int)(pageGap * this.zoom);
      }
      this.currentPage = idx;
    }
    else if ((this.pageWidth < 5000) && (this.pageHeight < 6000))
    {
      do
      {
        // A missing buffer counts as incompatible, which lays out and creates one; a restored
        // buffer is rendered again. The draw repeats while the contents are lost.
        int validationResult = this.volatileBuffer == null ? VolatileImage.IMAGE_INCOMPATIBLE : this.volatileBuffer.validate(getGraphicsConfiguration());
        if (validationResult == VolatileImage.IMAGE_RESTORED)
        {
          renderBuffer(this.pageWidth, this.pageHeight);
        }
        else if (validationResult == VolatileImage.IMAGE_INCOMPATIBLE)
        {
          updateLayout(this.currentPage, this.zoom, false);
          if ((this.pageWidth < 1) || (this.pageHeight < 1))
          {
            Logger.warn("Image size too small to paint.");
            return;
          }
          this.volatileBuffer = createVolatileImage(this.pageWidth, this.pageHeight);
          renderBuffer(this.pageWidth, this.pageHeight);
        }
        graphics.drawImage(this.volatileBuffer, 0, 0, this);
      } while (this.volatileBuffer.contentsLost());
    }
    else
    {
      try
      {
        renderPage((Graphics2D)graphics, getPage(this.currentPage), this.currentPage, false, true, false);
      }
      catch (Exception e)
      {
        Logger.logException(e);
      }
    }
    Component[] components = getComponents();
    if (components != null) {
      for (Component comp : components) {
        comp.update(null);
      }
    }
  }
  
  @Override
  public int getNumberOfPages()
  {
    if (this.doc == null) {
      return 0;
    }
    return this.doc.getPageCount();
  }
  
  /**
   * Always a fixed portrait paper of 595.28 by 841.89 units of 1/72 inch, whatever the page; the
   * imageable area stays at the Paper default.
   */
  @Override
  public PageFormat getPageFormat(int pageIndex)
  {
    PageFormat pf = new PageFormat();
    Paper pp = new Paper();
    pp.setSize(595.275590551181D, 841.8897637795275D);
    pf.setPaper(pp);
    return pf;
  }
  
  @Override
  public Printable getPrintable(int pageIndex)
  {
    return this;
  }
  
  /**
   * Lays out the requested page and renders it in print mode: annotations without the print flag
   * are skipped and images are not cached. Parse errors are logged, and the page is still reported
   * as existing.
   */
  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
  {
    if ((pageIndex < 0) || (pageIndex >= getNumberOfPages())) {
      return NO_SUCH_PAGE;
    }
    updateLayout(pageIndex, this.zoom, true);
    try
    {
      renderPage((Graphics2D)graphics, getPage(pageIndex), pageIndex, true, true, true);
    }
    catch (ParseException e)
    {
      Logger.warn("Rendering for printing failed: " + e.getMessage());
      Logger.logException(e);
    }
    return PAGE_EXISTS;
  }
  
  private final String bytesToString(byte[] b)
  {
    return new String(b, StandardCharsets.UTF_8);
  }
  
  /**
   * Parses with Float.parseFloat. setFont and setColorN catch the NumberFormatException for a
   * malformed number; for other operators it propagates out of executeOperators.
   */
  private final float parseNumber(byte[] b)
  {
    return Float.parseFloat(bytesToString(b));
  }
}
