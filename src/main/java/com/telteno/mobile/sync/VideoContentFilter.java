/*
 * Database filter that limits results to video content: appendSummary adds a fixed clause on the
 * content type, and getSummary returns the localised title of the video filter.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.sync.database.FilterBase;

import java.util.ArrayList;
import java.util.List;

public final class VideoContentFilter extends FilterBase {
   private static ArrayList videoContentTypes;

   private static String videoFilterClause;
   
   static {
      // Collects the registered MIME types that map to MEDIA_VIDEO, once, when the class loads.
      videoContentTypes = new ArrayList();
      for(String mime : (List<String>)ContentTypeRegistry.getMimeTypes()) {
         if(ContentTypeRegistry.getContentType(mime) == ContentType.MEDIA_VIDEO) {
            videoContentTypes.add(mime);
         }
      }

      // The clause matches on the video content type code alone, producing (contentType = c),
      // where c is MEDIA_VIDEO.getCode().
      StringBuilder filterBuilder = new StringBuilder("(");
      filterBuilder.append("contentType = ").append(
            ContentType.MEDIA_VIDEO.getCode());

      filterBuilder.append(")");
      videoFilterClause = filterBuilder.toString();
   }

   @Override
   public final void appendSummary(StringBuilder stringbuilder)
   {
      stringbuilder.append(videoFilterClause);
   }

   @Override
   public final String getSummary(Context context)
   {
      return context.getString(R.string.FILTERS_SELECT_VIDEOS_TITLE);
   }
}
