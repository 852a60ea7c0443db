/*
 * Room type converters that turn each stored enum type into a text column value and back. Each
 * pair is symmetric: the from-function writes the constant's name and the to-function reads it
 * back with valueOf, so a value survives a round trip unchanged, and a renamed constant changes
 * what is written.
 */
package com.prinefen.ezledger.data.local

import androidx.room.TypeConverter
import com.prinefen.ezledger.core.model.AnalysisStatus
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.DocumentContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType

// Enums are stored as their constant names, the literals the SQL compares against.
class RoomConverters {
    /**
     * valueOf matches names exactly and is case-sensitive. A stored name with no matching
     * constant, for example after a constant is renamed, throws IllegalArgumentException when the
     * row is read; no default is returned.
     */
    @TypeConverter fun fromMediaKind(value: MediaKind): String = value.name
    @TypeConverter fun toMediaKind(value: String): MediaKind = MediaKind.valueOf(value)

    @TypeConverter fun fromCandidateState(value: CandidateState): String = value.name
    @TypeConverter fun toCandidateState(value: String): CandidateState = CandidateState.valueOf(value)

    @TypeConverter fun fromOcrState(value: OcrState): String = value.name
    @TypeConverter fun toOcrState(value: String): OcrState = OcrState.valueOf(value)

    /**
     * The association queries compare status both against the literals 'CONFIRMED' and 'SUGGESTED'
     * and against AssociationStatus parameters bound through this pair. Those literals must keep
     * spelling the constant names for the two forms to match.
     */
    @TypeConverter fun fromAssociationStatus(value: AssociationStatus): String = value.name
    @TypeConverter fun toAssociationStatus(value: String): AssociationStatus = AssociationStatus.valueOf(value)

    @TypeConverter fun fromDocumentType(value: DocumentType): String = value.name
    @TypeConverter fun toDocumentType(value: String): DocumentType = DocumentType.valueOf(value)

    @TypeConverter fun fromReviewState(value: ReviewState): String = value.name
    @TypeConverter fun toReviewState(value: String): ReviewState = ReviewState.valueOf(value)

    @TypeConverter fun fromDuplicateState(value: DuplicateState): String = value.name
    @TypeConverter fun toDuplicateState(value: String): DuplicateState = DuplicateState.valueOf(value)

    @TypeConverter fun fromImageCategory(value: ImageCategory): String = value.name
    @TypeConverter fun toImageCategory(value: String): ImageCategory = ImageCategory.valueOf(value)

    @TypeConverter fun fromTaskType(value: TaskType): String = value.name
    @TypeConverter fun toTaskType(value: String): TaskType = TaskType.valueOf(value)

    @TypeConverter fun fromAnalysisStatus(value: AnalysisStatus): String = value.name
    @TypeConverter fun toAnalysisStatus(value: String): AnalysisStatus = AnalysisStatus.valueOf(value)

    @TypeConverter fun fromDocumentContentType(value: DocumentContentType): String = value.name
    @TypeConverter fun toDocumentContentType(value: String): DocumentContentType = DocumentContentType.valueOf(value)

    @TypeConverter fun fromClassificationSource(value: ClassificationSource): String = value.name
    @TypeConverter fun toClassificationSource(value: String): ClassificationSource = ClassificationSource.valueOf(value)
}
