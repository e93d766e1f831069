package bo.gov.aduana.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

// Converts a BPMN2 file to forms, saves them in a folder and, when a URL is given, publishes them.
public class Example {
    public static void main(String[] args) throws Exception {
        File toDir = new File(args[1]);
        toDir.mkdirs();
        JsonNode forms = ConverterToJsonBuilder.fromBPM2FileToJsonBuilder(new File(args[0]), toDir);
        System.out.println(forms);
        if (args.length > 2) {
            ConverterToJsonBuilder.invokeRestService(forms, args[2]);
        }
    }
}
