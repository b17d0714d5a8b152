/*
 * Exercises PDFCompareAndCombine.main end to end. Each test builds small PDFs into fresh old and
 * new folders, runs main on them, and then inspects what it leaves in the working directory. The
 * results.xml report is read back as a sorted list of Document names, page images are checked by
 * size and pixel, and merged PDFs are checked by counting rectangle operators per page. Because
 * output lands in the shared working directory, setUp must clear earlier results before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PDFCompareAndCombineTest {

    /**
     * JUnit creates this folder before each test and deletes it afterward, so the old and new
     * folders never carry files from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File oldDir;
    private File newDir;

    // The program writes into the working directory (target/test-run): start each test without
    // the output of the one before.
    @Before
    public void setUp() throws Exception {
        for (File f : new File(".").listFiles()) {
            String name = f.getName().toLowerCase();
            // Lower-casing lets the .pdf check also catch a merged same.PDF.
            if (name.equals("results.xml") || name.endsWith(".png") || name.endsWith(".pdf")) {
                f.delete();
            }
        }
        oldDir = tmp.newFolder("old");
        newDir = tmp.newFolder("new");
        // Report.pdf differs on page 3 alone; same.PDF is identical in both folders.
        makePdf(new File(oldDir, "Report.pdf"), false, false, false);
        makePdf(new File(newDir, "Report.pdf"), false, false, true);
        makePdf(new File(oldDir, "same.PDF"), false, false);
        makePdf(new File(newDir, "same.PDF"), false, false);
        // notes.txt has no counterpart in the new folder, and no expected report names it.
        new File(oldDir, "notes.txt").createNewFile();
    }

    // One letter page per flag, with a small mark, and the lower half black where the flag is set.
    private static void makePdf(File file, boolean... blocked) throws Exception {
        PDDocument doc = new PDDocument();
        // For example, makePdf(f, true, false) writes two pages: the first has the mark plus the
        // black half, and the second has the mark only.
        for (boolean block : blocked) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.fillRect(50, 700, 40, 40);
            if (block) {
                // 612 by 396 covers the lower half of the default 612 by 792 letter page.
                content.fillRect(0, 0, 612, 396);
            }
            content.close();
        }
        doc.save(file);
        doc.close();
    }

    private void run(String merge) throws Exception {
        PDFCompareAndCombine.main(new String[] {oldDir.getPath(), newDir.getPath(), merge});
    }

    @Test
    public void missingArgumentsPrintUsage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            PDFCompareAndCombine.main(new String[] {"old", "new"});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Error with arguments. args[0] = Old documents location, args[1] = New documents location, "
                + "args[2] = save merged pdf for viewing (Y/N)", out.toString().trim());
        assertFalse(new File("results.xml").exists());
    }

    @Test
    public void comparisonReportsOnlyTheDifferingPage() throws Exception {
        // shrink.pdf loses its second page; the second run replaces the first one's report.
        makePdf(new File(oldDir, "shrink.pdf"), false, false);
        makePdf(new File(newDir, "shrink.pdf"), false);
        run("N");
        run("N");
        // Sorting in reportedPages makes the order independent of how main walks the folders. A
        // report appended across the two runs would list each name twice.
        assertEquals("[Report.pdf-page3, shrink.pdf-page2]", reportedPages());
        BufferedImage png = ImageIO.read(new File("Report.pdf-page3.png"));
        assertEquals(1200, png.getWidth());
        assertEquals(1400, png.getHeight());
        // The point three quarters of the way down lies in the blackened lower half, and the test
        // expects it to be opaque red.
        assertEquals(0xFFFF0000, png.getRGB(600, 1050));
        // With "N", no merged PDF appears in the working directory.
        assertFalse(new File("Report.pdf").exists());
    }

    @Test
    public void unchangedFoldersGiveAnEmptyReport() throws Exception {
        // Both arguments name the same folder, so no page can differ.
        PDFCompareAndCombine.main(new String[] {oldDir.getPath(), oldDir.getPath(), "N"});
        assertEquals("[]", reportedPages());
    }

    private static String reportedPages() throws Exception {
        NodeList docs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("results.xml")).getElementsByTagName("Document");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < docs.getLength(); i++) {
            names.add(((Element) docs.item(i)).getAttribute("Name"));
        }
        // Sorting makes the result comparable as one fixed string, such as "[Report.pdf-page3,
        // shrink.pdf-page2]".
        Collections.sort(names);
        return names.toString();
    }

    @Test
    public void mergedPdfInterleavesOldAndNewPages() throws Exception {
        // grow.pdf gains a page and its first page changes.
        makePdf(new File(oldDir, "grow.pdf"), false);
        makePdf(new File(newDir, "grow.pdf"), true, false);
        run("Y");
        // Pages alternate old then new. Report.pdf gives old 1, new 1, old 2, new 2, old 3, new 3,
        // and only new page 3 draws the extra black rectangle, hence the trailing 2. grow.pdf
        // gives old 1, then new 1 with the black half, then new 2, which has no old partner.
        assertEquals("[1, 1, 1, 1, 1, 2]", rectanglesPerPage("Report.pdf"));
        assertEquals("[1, 2, 1]", rectanglesPerPage("grow.pdf"));
        // Identical files produce no merged PDF.
        assertFalse(new File("same.PDF").exists());
    }

    // How many rectangles each page of the merged PDF draws: the changed pages draw two.
    private static String rectanglesPerPage(String merged) throws Exception {
        PDDocument doc = PDDocument.load(new File(merged));
        List<Integer> counts = new ArrayList<Integer>();
        for (Object page : doc.getDocumentCatalog().getAllPages()) {
            // ISO-8859-1 maps each byte to exactly one char, so the content operators survive
            // decoding unchanged.
            String content = new String(((PDPage) page).getContents().getByteArray(), "ISO-8859-1");
            // The -1 limit keeps trailing empty pieces, so the count is pieces minus one. A stream
            // with two "re" lines splits into three pieces and gives 2.
            counts.add(content.split(" re\n", -1).length - 1);
        }
        doc.close();
        return counts.toString();
    }
}
