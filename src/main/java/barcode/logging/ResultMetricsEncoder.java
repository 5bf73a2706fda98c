/*
 * Singleton object encoder holding five result-metric field descriptors, built once in the static
 * initializer: durationMs, handledErrors, partiallyHandledErrors, unhandledErrors and
 * httpResponseCode, with tags 1 through 5 in that order.
 */
package barcode.logging;

import D5.FieldDescriptor;
import D5.ObjectEncoder;
import D5.ObjectEncoderContext;

final class ResultMetricsEncoder implements ObjectEncoder {
   /**
    * The private constructor leaves INSTANCE as the only instance.
    */
   static final ResultMetricsEncoder INSTANCE = new ResultMetricsEncoder();
   private static final FieldDescriptor durationMsDescriptor;
   private static final FieldDescriptor handledErrorsDescriptor;
   private static final FieldDescriptor partiallyHandledErrorsDescriptor;
   private static final FieldDescriptor unhandledErrorsDescriptor;
   private static final FieldDescriptor httpResponseCodeDescriptor;

   private ResultMetricsEncoder() {
   }

   @Override
   public final void encode(Object obj, Object obj2) {
      android.support.v4.media.session.b_2.a(obj);
      ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
      throw null;
   }

   static {
      // Each field gets its own option builder, whose tag is attached as a property of that
      // descriptor alone.
      FieldDescriptor.Builder durationMsBuilder = FieldDescriptor.builder("durationMs");
      FieldOptionBuilder option = new FieldOptionBuilder();
      option.tag(1);
      durationMsDescriptor = durationMsBuilder.withProperty(option.build()).build();
      FieldDescriptor.Builder handledErrorsBuilder = FieldDescriptor.builder("handledErrors");
      FieldOptionBuilder option2 = new FieldOptionBuilder();
      option2.tag(2);
      handledErrorsDescriptor = handledErrorsBuilder.withProperty(option2.build()).build();
      FieldDescriptor.Builder partiallyHandledErrorsBuilder = FieldDescriptor.builder("partiallyHandledErrors");
      FieldOptionBuilder option3 = new FieldOptionBuilder();
      option3.tag(3);
      partiallyHandledErrorsDescriptor = partiallyHandledErrorsBuilder.withProperty(option3.build()).build();
      FieldDescriptor.Builder unhandledErrorsBuilder = FieldDescriptor.builder("unhandledErrors");
      FieldOptionBuilder option4 = new FieldOptionBuilder();
      option4.tag(4);
      unhandledErrorsDescriptor = unhandledErrorsBuilder.withProperty(option4.build()).build();
      FieldDescriptor.Builder httpResponseCodeBuilder = FieldDescriptor.builder("httpResponseCode");
      FieldOptionBuilder option5 = new FieldOptionBuilder();
      option5.tag(5);
      httpResponseCodeDescriptor = httpResponseCodeBuilder.withProperty(option5.build()).build();
   }
}
