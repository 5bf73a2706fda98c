/*
 * Singleton object encoder whose only field descriptor, errorCode, carries tag 1 and is built once
 * when the class is initialized.
 */
package barcode.logging;

import D5.FieldDescriptor;
import D5.ObjectEncoder;
import D5.ObjectEncoderContext;

final class ErrorCodeEncoder implements ObjectEncoder {
   static final ErrorCodeEncoder INSTANCE = new ErrorCodeEncoder();
   private static final FieldDescriptor errorCodeDescriptor;

   private ErrorCodeEncoder() {
   }

   @Override
   public final void encode(Object obj, Object obj2) {
      android.support.v4.media.session.b_2.a(obj);
      ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
      throw null;
   }

   static {
      FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
      // The option builder supplies the tag that is attached to the descriptor as a property.
      FieldOptionBuilder option = new FieldOptionBuilder();
      option.tag(1);
      errorCodeDescriptor = errorCodeBuilder.withProperty(option.build()).build();
   }
}
