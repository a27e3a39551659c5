/*
 * A pipeline that combines two objects and links to a next stage.
 */
package app.pipeline;

import s3.BinaryFunction;

public interface Pipeline extends PipelineBase, BinaryFunction
{
	interface Stage extends StageBase, BinaryFunction {}

	Object combine(Object curObj, Object newObj);

	Stage getNextStage();
}
