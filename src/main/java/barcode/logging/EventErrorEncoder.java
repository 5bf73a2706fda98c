/*
 * Singleton object encoder declaring two field descriptors, eventType with tag 1 and errorCode
 * with tag 2, both built once in the static initializer.
 */
package barcode.logging;

import D5.FieldDescriptor;
import D5.ObjectEncoder;
import D5.ObjectEncoderContext;

final class EventErrorEncoder implements ObjectEncoder {
   static final EventErrorEncoder INSTANCE = new EventErrorEncoder();
   private static final FieldDescriptor eventTypeDescriptor;
   private static final FieldDescriptor errorCodeDescriptor;

   private EventErrorEncoder() {
   }

   @Override
   public final void encode(Object obj, Object obj2) {
      android.support.v4.media.session.b_2.a(obj);
      ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)obj2;
      throw null;
   }

   static {
      FieldDescriptor.Builder eventTypeBuilder = FieldDescriptor.builder("eventType");
      FieldOptionBuilder option = new FieldOptionBuilder();
      option.tag(1);
      eventTypeDescriptor = eventTypeBuilder.withProperty(option.build()).build();
      // Each field gets its own option builder, so the two tags are set independently of one
      // another.
      FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
      FieldOptionBuilder option2 = new FieldOptionBuilder();
      option2.tag(2);
      errorCodeDescriptor = errorCodeBuilder.withProperty(option2.build()).build();
   }
}
