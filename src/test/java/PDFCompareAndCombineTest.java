import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class PDFCompareAndCombineTest {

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
}
