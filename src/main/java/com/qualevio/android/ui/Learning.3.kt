package com.qualevio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.qualevio.android.data.examplePairs
import com.qualevio.android.data.text
import org.json.JSONObject

@Composable fun WordDetail(w:JSONObject, key:Any){
    StudyDefinitions(w,key)
    val pairs=examplePairs(w)
    if(pairs.isNotEmpty()){
        DividerLine()
        // Only the first example is shown until the list is expanded
        var expanded by remember(key){mutableStateOf(false)}
        // Bottom alignment keeps the toggle level with the last visible example.
        Row(
            modifier=Modifier.fillMaxWidth().padding(
                        end=if(pairs.size>1) 4.dp else 0.dp),
            horizontalArrangement=Arrangement.spacedBy(8.dp),
            verticalAlignment=Alignment.Bottom
        ){
            Column(
                modifier=Modifier.weight(1f),
                verticalArrangement=Arrangement.spacedBy(14.dp)
            ){
                // Expanded is remembered per key, so moving to another word collapses the list and
                // shows just the first example.
                pairs.take(if(expanded)pairs.size else 1).forEach{(english,chinese)->
                    Column(verticalArrangement=Arrangement.spacedBy(7.dp)){
                        HighlightedExampleEnglish(english,text(w,"word"),31.sp)
                        // A blank translation is skipped so no empty muted line adds spacing.
                        if(chinese.isNotBlank())Text(chinese,color=TextMuted,
                                                     fontSize=14.sp,lineHeight=24.sp)
                    }
                }
            }
            // One example leaves nothing to hide, so the toggle and the row's 4dp end padding
            // appear only with two or more.
            if(pairs.size>1)FoldToggle(
                expanded,
                if(expanded)"收起例句" else "展开完整例句",
                {expanded=!expanded})
        }
    }
}
