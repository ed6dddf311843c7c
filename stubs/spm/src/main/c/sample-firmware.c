/*
 * Source of the debug ELF of the sample firmware package of the package-manager stand-in
 * (sample/sample-firmware/baseband/sbb1/debug.elf): it stands in for a firmware's debug file, which
 * the unwinder reads and inside whose functions the target stand-in picks return addresses. The
 * module build compiles it with -g, without the C library.
 */

volatile int fw_step_total;

volatile char fw_last_code[4];

/* Deepest frame of the sample call chain. */
static int fw_exception_raise(int code)
{
	fw_last_code[0] = (char) code;
	return code + fw_step_total;
}

/* Middle frame: a task body that ends in an exception. */
int fw_task_run(int step)
{
	fw_step_total += step;
	return fw_exception_raise(step * 2) + 1;
}

/* Entry point (the ELF's entry), outermost frame. */
int fw_main(void)
{
	return fw_task_run(3);
}
